/*
 * Lets callers wait for, use, join or shut down a ship whose handle is still being resolved. Each
 * call awaits the outer deferred first, then either the handle's inner deferred ship or its job;
 * shipIfCompleted checks both layers without suspending.
 */
package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipProgress
import fleet.util.async.Handle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class ShipHandleImpl(
  private val deferred: Deferred<Handle<Ship>>,
  private val scope: CoroutineScope,
  val progressState: StateFlow<ShipProgress>,
) : ShipHandleWithTestCapabilities {
  /**
   * Suspends until both the handle and its ship are resolved, then runs body within the ship.
   */
  override suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit) {
    val handle = deferred.await()
    val ship = handle.value.await()
    ship.within(body)
  }

  override fun shutdown() {
    // Launched so this non-suspending call returns at once; the ship is told to shut down only
    // once the handle resolves.
    scope.launch {
      ShipHandleShutdown(deferred)(this)
    }
  }

  override suspend fun join() {
    // Waits on the handle's job rather than the ship value, so it returns only after that job
    // completes.
    deferred.await().job.join()
  }

  override suspend fun await(): Ship {
    return deferred.await().await()
  }

  override fun shipIfCompleted(): Ship? {
    // getCompleted throws on an unfinished deferred, so each layer is checked first and null is
    // returned until both are done.
    if (!deferred.isCompleted) {
      return null
    }

    val innerDeferred = deferred.getCompleted().value
    if (!innerDeferred.isCompleted) {
      return null
    }

    return innerDeferred.getCompleted()
  }
}

interface ShipHandleWithTestCapabilities : ShipHandle

internal fun shipHandle(scope: CoroutineScope, lazyHandle: Deferred<Handle<Ship>>, progressState: StateFlow<ShipProgress>): ShipHandle =
  ShipHandleImpl(lazyHandle, scope, progressState)
