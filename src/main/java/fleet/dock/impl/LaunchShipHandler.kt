/*
 * Handles a Ktor request that carries a JSON launch request, decodes it, and either reports the
 * ship already registered under its id or launches a new one through the shared ShipScope. The
 * registry in shipScope.ships is read before launchShip is called, so the lookup decides which
 * branch runs. Each path sends exactly one response built from the ship's toString text or an
 * error message.
 */
package fleet.dock.impl

import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LaunchShipRequest
import fleet.dock.connectors.empty
import fleet.util.async.catching
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class LaunchShipHandler(private val shipScope: ShipScope) : suspend PipelineContext<Unit, ApplicationCall>.(Unit) -> Unit {

  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    with(context) {
      val text = call.receiveText()
      val request = catching { Json.decodeFromString<LaunchShipRequest>(text) }
        .getOrElse {
          call.respondText(text = it.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
          // The 400 response is sent first, then the decode error is rethrown, so nothing below
          // runs for an unreadable body.
          throw it
        }

      val id = ShipId(request.shipId)
      // A ship that is already running is reported with 409 Conflict instead of being launched again.
      val existingHandle = shipScope.ships.value[id]?.handle
      if (existingHandle != null) {
        // Awaiting the existing ship can fail; that case becomes a 500 whose body falls back to
        // "Invalid request" when the error has no message.
        catching { existingHandle.ship() }
          .onFailure { error ->
            call.respondText(ContentType.Application.Json, HttpStatusCode.InternalServerError) { error.message ?: "Invalid request" }
          }
          .onSuccess { ship ->
            call.respondText(ContentType.Application.Json, HttpStatusCode.Conflict) { ship.toString() }
          }
        return
      }

      // The id looked up above is passed here, with empty transient parameters.
      val handle = shipScope.launchShip(
        request.descriptor,
        ShipType(request.shipType),
        ShipParams(request.shipParams),
        TransientShipParameters.empty(),
        id
      )
      // On success no status is given, so the response uses respondText's default 200.
      catching { handle.ship() }
        .onFailure { error ->
          call.respondText(ContentType.Application.Json, HttpStatusCode.InternalServerError) { error.message ?: "Invalid request" }
        }
        .onSuccess { ship ->
          call.respondText(ContentType.Application.Json) { ship.toString() }
        }
    }
  }
}
