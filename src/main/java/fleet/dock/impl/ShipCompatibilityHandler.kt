package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import kotlin.coroutines.CoroutineContext

/**
 * Put in the coroutine context to be told of a ship whose descriptor needs another dock API
 * version; the launch still fails afterwards.
 */
interface ShipCompatibilityHandler : CoroutineContext.Element {
  companion object : CoroutineContext.Key<ShipCompatibilityHandler>

  override val key: CoroutineContext.Key<*> get() = ShipCompatibilityHandler

  suspend fun handleIncompatibleShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor, dockApiVersion: String)
}
