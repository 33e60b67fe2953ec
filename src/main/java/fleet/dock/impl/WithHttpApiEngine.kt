package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.net.HttpClientApi
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import kotlinx.coroutines.Deferred
import kotlin.text.Charsets

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondWithHttpApi(
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
) {
  when (runMode) {
    is RunMode.PostInstallation -> {
      // Post-installation mode returns 501 with a JSON body naming the run mode.
      call.respondTextWriter(ContentType.Application.Json, HttpStatusCode.NotImplemented) {
        write("{\"error\":\"Not implemented in post installation mode\",\"runMode\":\"${runMode::class.simpleName}\"}")
      }
    }
    RunMode.GenerateAppCdsClassList -> {
      call.respond(HttpStatusCode.NotImplemented)
    }
    RunMode.Default -> {
      // A request without a charset is decoded as UTF-8; a malformed Content-Type becomes a
      // BadRequestException, so the client gets a 400 rather than a server error.
      val charset = try {
        call.request.contentCharset() ?: Charsets.UTF_8
      }
      catch (e: BadContentTypeFormatException) {
        throw BadRequestException(
          "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
          e
        )
      }
      val requestBody = call.receive<ByteReadChannel>().readRemaining().readText(charset)
      // Suspends until the protocol handler is ready.
      protocolHandler.await().handle(
        requestBody, shipScope, recentShips, httpClient, getDefaultShipDescriptor(coroutineContext)
      )
      // OK is sent only after handle returns; if it throws, this line is skipped.
      call.respond(HttpStatusCode.OK)
    }
  }
}
