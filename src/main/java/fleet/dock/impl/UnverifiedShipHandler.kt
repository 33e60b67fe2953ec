package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import kotlin.coroutines.CoroutineContext

/**
 * Put in the coroutine context to decide whether a ship whose descriptor failed verification may
 * run anyway.
 */
interface UnverifiedShipHandler : CoroutineContext.Element {
  companion object : CoroutineContext.Key<UnverifiedShipHandler>

  override val key: CoroutineContext.Key<*> get() = UnverifiedShipHandler

  /**
   * True lets the ship run.
   */
  suspend fun processUnverifiedShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor): Boolean
}
