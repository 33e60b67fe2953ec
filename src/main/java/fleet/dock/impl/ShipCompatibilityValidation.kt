/*
 * Rejects a ship whose descriptor requires a dock API version other than the running one, letting
 * an optional coroutine-context handler react before throwing.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.connectors.getRequiredDockApiVersion
import fleet.tracing.spannedScope

suspend fun checkShipCompatibility(shipId: ShipId, descriptor: ShipDescriptor, dockApiVersion: String)  {
  spannedScope("checkShipCompatibility") {
    val requiredDockApiVersion = getRequiredDockApiVersion(descriptor)
    // Exact string comparison: any textual difference counts as incompatible, not just an older or
    // newer version.
    if (dockApiVersion != requiredDockApiVersion) {
      // an installed handler is notified first, the mismatch is still reported afterwards
      val compatibilityHandler = coroutineContext.get(ShipCompatibilityHandler)
      compatibilityHandler?.handleIncompatibleShipDescriptor(shipId, descriptor, dockApiVersion)
      throw IncompatibleShipException("Incompatible ship version. Current: $dockApiVersion. Required: $requiredDockApiVersion")
    }
  }
}
