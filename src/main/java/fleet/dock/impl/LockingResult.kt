/*
 * Lists the two outcomes of a locking attempt: Success or Locked.
 */
package fleet.dock.impl

internal enum class LockingResult {
  Success,
  Locked
}
