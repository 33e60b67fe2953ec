// Stand-in for the dock API (fleet.dock.api): the dock's coroutine context elements and keys.
package fleet.dock.api

import kotlin.coroutines.CoroutineContext

/**
 * A value kept in the coroutine context under a [Key]: `coroutineContext[key]?.value`.
 */
class DockContextElement<T>(override val key: Key<T>, val value: T) : CoroutineContext.Element {
  class Key<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>> {
    override fun toString(): String = name
  }
}

/**
 * Ends the dock: [quit] asks it to stop, [join] waits until it is asked.
 */
interface DockExit : CoroutineContext.Element {
  companion object : CoroutineContext.Key<DockExit>

  override val key: CoroutineContext.Key<*> get() = DockExit

  fun quit()

  suspend fun join()
}

/**
 * A named path of the dock, of type [T]; see DockPathKeys for the dock's paths.
 */
class DockPath<T>(val name: String) {
  override fun toString(): String = name
}

interface DockPaths : CoroutineContext.Element {
  companion object : CoroutineContext.Key<DockPaths>

  override val key: CoroutineContext.Key<*> get() = DockPaths

  /**
   * The path kept under key, or null when there is none.
   */
  fun <T> getPath(key: DockPath<T>): T?
}

/**
 * The identity of this dock installation, kept in the coroutine context.
 */
interface DockIdentity : CoroutineContext.Element {
  companion object : CoroutineContext.Key<DockIdentity>

  override val key: CoroutineContext.Key<*> get() = DockIdentity
}
