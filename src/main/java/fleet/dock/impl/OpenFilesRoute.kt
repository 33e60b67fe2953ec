/*
 * Handles an HTTP request that opens files in a ship. It finds the ship and reads the body in its
 * declared charset. It decodes the body as a JSON list of strings, wraps that as
 * LocalWorkspaceParams and asks the ship to perform "openFiles". It then writes the ship's result
 * or an error text as the response.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.util.async.catching
import fleet.util.serialization.defaultJson

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText

import java.util.concurrent.CancellationException

import kotlin.reflect.typeOf

import kotlinx.coroutines.isActive
import kotlinx.serialization.decodeFromString

class OpenFilesRoute(private val shipScope: ShipScope) {

  suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    // A null from findShip ends the handler without writing a response here.
    val (shipId, ship) = context.findShip(shipScope) ?: return
    // A missing charset falls back to UTF-8, while a malformed Content-Type header becomes a
    // 400-style BadRequestException quoting the raw header.
    val charset = try {
      context.call.request.contentCharset() ?: Charsets.UTF_8
    }
    catch (ex: BadContentTypeFormatException) {
      throw BadRequestException("Illegal Content-Type format: ${context.call.request.headers[HttpHeaders.ContentType]}", ex)
    }
    val channel = context.call.receiveNullable<ByteReadChannel>() ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
    // The whole body is read into memory before parsing.
    val readText = channel.readRemaining().readText(charset = charset)
    // an unparsable body is answered with 400 and the failure is rethrown
    val workspaceFiles = catching { defaultJson.decodeFromString<List<String>>(readText) }
      .onFailure { error ->
        context.call.respondText(error.message ?: "Invalid request", status = HttpStatusCode.BadRequest)
      }
      .getOrThrow()
    val params = LocalWorkspaceParams(workspaceFiles = workspaceFiles)
    val request = defaultJson.encodeToString(LocalWorkspaceParams.serializer(), params)
    val deferred = ship.perform("openFiles", mapOf("request" to request))
    // A null result gets a default success text. A cancellation while the pipeline is no longer
    // active returns silently; any other failure is answered with 500.
    runCatching {
      deferred.await()
    }.onSuccess { result: String? ->
      context.call.respondText(result ?: "Successfully performed action in ship ${shipId.id}")
    }.onFailure { error ->
      if (error is CancellationException && !context.isActive) return
      context.call.respondText(
        text = "Failed to perform action in ship ${shipId.id}${error.message?.let { msg -> " with reason: $msg" } ?: ""}",
        status = HttpStatusCode.InternalServerError
      )
    }
  }
}
