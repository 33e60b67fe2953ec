/*
 * Runs a ship command from an HTTP request. The raw body is read in the request's charset and
 * decoded from JSON into a PerformRequest before the ship is looked up, so a malformed body is
 * rejected even when no ship matches. The ship's deferred result is then awaited and the outcome
 * is sent back as plain text.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.PerformRequest
import fleet.util.async.catching
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import kotlinx.coroutines.isActive
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import kotlin.Unit
import kotlin.reflect.typeOf
import kotlin.text.Charsets

internal class PerformActionRoute(
  private val shipScope: ShipScope,
) {
  suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    // A missing charset falls back to UTF-8. A malformed Content-Type header becomes a
    // BadRequestException that carries the header value.
    val charset = try {
      context.context.request.contentCharset() ?: Charsets.UTF_8
    }
    catch (cause: BadContentTypeFormatException) {
      throw BadRequestException("Illegal Content-Type format: ${context.context.request.headers[HttpHeaders.ContentType]}", cause)
    }
    // The body is taken as a raw channel and decoded with that charset. A missing body raises
    // CannotTransformContentToTypeException.
    val text: String = context.context.receiveNullable<ByteReadChannel>()?.readRemaining()?.readText(charset)
                       ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
    // a malformed body is answered with 400 and the failure is still rethrown
    val request = catching { Json.decodeFromString<PerformRequest>(text) }
      .onFailure { err ->
        context.context.respondText(err.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
      }
      .getOrThrow()

    // When findShip yields null, this handler returns without responding.
    val (id, ship) = context.findShip(shipScope) ?: return

    val deferred = ship.perform(request.command, request.params)
    val result = runCatching { deferred.await() }
    if (result.isSuccess) {
      // A null result gets the default success message.
      context.context.respondText(result.getOrNull() ?: "Successfully performed action in ship ${id.id}")
    }
    else if (result.isFailure) {
      val err = result.exceptionOrNull()!!
      // A failure stays silent only when it is a cancellation and this coroutine is no longer
      // active. A cancelled action on a call that is still active gets a 500 like any other
      // failure.
      if (err is CancellationException && !context.isActive) {
        // the call itself was cancelled, so nothing is sent back
      }
      else {
        context.context.respondText("Failed to perform action in ship ${id.id}" + (err.message?.let { " with reason: $it" } ?: ""), status = HttpStatusCode.InternalServerError)
      }
    }
  }
}
