package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.RunningShipInfoSerializable
import fleet.util.async.catching
import fleet.util.serialization.defaultJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.util.getOrFail
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.pipeline.PipelineInterceptor
import java.io.Writer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * POST /quit: answers, then ends the dock.
 */
internal fun quitHandler(dockExit: DockExit): PipelineInterceptor<Unit, ApplicationCall> = {
  call.respond(HttpStatusCode.OK)
  dockExit.quit()
}

internal fun shipsRoute(shipScope: ShipScope): Route.() -> Unit = ShipRoutes(shipScope)

/**
 * GET /ships
 */
internal class RootHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    ShipsResponder(shipScope)(context, unit)
  }
}

/**
 * POST /ships/launch
 */
internal class LaunchHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    LaunchShipHandler(shipScope)(context, unit)
  }
}

/**
 * GET /ships/{id}
 */
internal class IdRootHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    context.respondApi(shipScope)
  }
}

/**
 * POST /ships/{id}/shutdown: answers once the ship has stopped.
 */
internal class ShutdownHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    val (id, shipInfo) = context.findShipInfo(shipScope) ?: return
    shipInfo.handle.terminate()
    context.call.respondText("Successfully shut down ship ${id.id}")
  }
}

/**
 * POST /ships/{id}/focus
 */
internal class FocusHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    context.focusShip(shipScope)
  }
}

/**
 * POST /ships/{id}/showNotification: the body (a JSON object of strings) is handed to the ship's
 * "showNotification" command as its args.
 */
internal class ShowNotificationHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    val (id, ship) = context.findShip(shipScope) ?: return
    val text = context.call.receiveText()
    val args = catching { receiveJson<Map<String, String>>(text) }.getOrElse { error ->
      context.call.respondText(error.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
      return
    }
    runCatching { ship.perform("showNotification", args).await() }
      .onSuccess { result -> context.call.respondText(result ?: "Successfully performed action in ship ${id.id}") }
      .onFailure { error ->
        if (error is CancellationException && !context.isActive) return
        context.call.respondText(
          "Failed to perform action in ship ${id.id}${error.message?.let { " with reason: $it" } ?: ""}",
          status = HttpStatusCode.InternalServerError,
        )
      }
  }
}

/**
 * POST /ships/{id}/openFiles
 */
internal class OpenFilesHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    OpenFilesRoute(shipScope)(context, unit)
  }
}

/**
 * POST /ships/{id}/perform
 */
internal class PerformHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    PerformActionRoute(shipScope)(context, unit)
  }
}

/**
 * The running ship named by the {id} parameter; when there is none, answers 404 and gives null.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.findShip(shipScope: ShipScope): Pair<ShipId, Ship>? =
  findShipInfo(shipScope)?.let { (id, shipInfo) -> id to shipInfo.handle.ship() }

/**
 * The info of the ship named by the {id} parameter; when there is none, answers 404 and gives null.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.findShipInfo(shipScope: ShipScope): Pair<ShipId, RunningShipInfo>? {
  val id = ShipId(call.parameters.getOrFail("id"))
  val shipInfo = shipScope.ships.value[id]
  if (shipInfo == null) {
    call.respond(HttpStatusCode.NotFound)
    return null
  }
  return id to shipInfo
}

/**
 * The state encoder of the ship named by the {id} parameter with the function that gives its JSON,
 * or null when there is no such ship.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.resolveCall(shipScope: ShipScope): Pair<suspend (ShipStateEncoder) -> String, ShipStateEncoder>? {
  val handle = shipScope.ships.value[ShipId(call.parameters.getOrFail("id"))]?.handle ?: return null
  val encode: suspend (ShipStateEncoder) -> String = { encoder -> encoder() }
  return encode to ShipStateEncoder(handle.ship())
}

internal fun Writer.writeShips(ships: Map<String, RunningShipInfoSerializable>) {
  append(defaultJson.encodeToString(MapSerializer(String.serializer(), RunningShipInfoSerializable.serializer()), ships))
}

/**
 * The serializable form of a ship's state.
 */
internal fun Map<String, String>.shipStateSerializable(): Map<String, String> = toMap()
