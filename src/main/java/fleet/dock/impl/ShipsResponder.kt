/*
 * Answers a request with a JSON listing of the ships in shipScope, keyed by each ship's id and
 * carrying its type, config and state.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.RunningShipInfoSerializable
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelineContext

internal class ShipsResponder(private val shipScope: ShipScope) {
  suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    // Re-keys the map by id; if two keys share an id, the later one in iteration order wins.
    val ships = shipScope.ships.value.mapKeys { it.key.id }
    val runningShipInfoSerializables =
      ships.mapValues { entry ->
        with(entry.value) {
          // State stays null when any link in this chain is null.
          val state = handle.shipIfCompleted()?.state?.value?.shipStateSerializable()
          RunningShipInfoSerializable(entry.key, shipType.type, shipParams.config, state)
        }
      }

    context.call.respondTextWriter(ContentType.Application.Json) {
      writeShips(runningShipInfoSerializables)
    }
  }
}
