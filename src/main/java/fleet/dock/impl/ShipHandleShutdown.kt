package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.util.async.Handle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class ShipHandleShutdown(
  private val deferred: Deferred<Handle<Ship>>,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // Suspends until the handle exists; throws if the deferred failed or was cancelled.
    val shipHandle = deferred.await()
    shipHandle.shutdownSignal.complete()
    // the job is cancelled only while the value is still pending
    if (!shipHandle.value.isCompleted) {
      shipHandle.job.cancel()
    }
  }
}
