/*
 * Runs the stored body in the caller's coroutine scope with the launcher that handle.await()
 * returns.
 */
package fleet.dock.impl

import fleet.dock.api.ShipLauncher
import fleet.util.async.Handle
import kotlinx.coroutines.CoroutineScope

internal class ShipLauncherAwaiter(
    private val body: suspend CoroutineScope.(ShipLauncher) -> Unit,
    private val handle: Handle<ShipLauncher>,
) {
    suspend fun CoroutineScope.invoke() {
        body(handle.await())
    }
}
