package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import java.time.Instant

/**
 * Unchecked, and the message is the only detail it carries to whoever catches it.
 */
internal class ExpiredShipException(message: String) : RuntimeException(message)

/**
 * A descriptor whose meta names an expiry instant (ISO-8601, under "expirationDate") that has
 * passed may not be launched.
 */
internal fun checkShipDescriptorExpiration(shipId: ShipId, shipType: ShipType, descriptor: ShipDescriptor) {
  val expiration = descriptor.meta["expirationDate"]?.let(Instant::parse) ?: return
  if (Instant.now().isAfter(expiration)) {
    throw ExpiredShipException("Ship descriptor ${descriptor.name} ${descriptor.version.version} of ${shipType.type} ship ${shipId.id} expired at $expiration")
  }
}
