package fleet.dock.impl

import fleet.dock.api.Ship
import fleet.util.serialization.defaultJson
import kotlinx.serialization.encodeToString

internal class ShipStateEncoder(private val ship: Ship) {
  // Serializes the ship's current state to JSON.
  suspend operator fun invoke(): String {
    // State is read once per call, so later changes need another call.
    return defaultJson.encodeToString(ship.state.value.shipStateSerializable())
  }
}
