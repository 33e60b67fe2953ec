/*
 * Defines three outcomes of an exclusivity attempt: SUCCESS, REQUEST_SENT, FAILED.
 */
package fleet.dock.impl

enum class ExclusivityResult { SUCCESS, REQUEST_SENT, FAILED }
