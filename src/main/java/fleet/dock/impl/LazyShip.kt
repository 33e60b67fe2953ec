package fleet.dock.impl

import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.util.async.Handle
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking

internal data class LazyShip(val lazyHandle: Deferred<Handle<Ship>>, val shipInfo: RunningShipInfo) {
    // Blocks the calling thread until the lazily started handle is available.
    fun ensureStarted() {
        runBlocking {
            // Rethrows the deferred's failure, or CancellationException once cancel() has run.
            lazyHandle.await()
        }
    }

    fun cancel() {
        lazyHandle.cancel()
    }
}
