/*
 * Interface for running a suspending body with the ship launcher for a given ship descriptor.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import kotlinx.coroutines.CoroutineScope

interface SharedShipLaunchers {
  suspend fun withShipLauncher(descriptor: ShipDescriptor, body: suspend CoroutineScope.(ShipLauncher) -> Unit)
}
