/*
 * Configures a Ktor application with plugins and routes, and answers the request that passes a
 * fleet URL to the protocol handler. WithHttpApiEngine acts as an Application initializer: it
 * installs three plugins, then registers WithHttpApiRoutes with the dependencies it holds.
 * respondHandleFleetUrl chooses its response by run mode, and only the default mode reads the body
 * and waits for the handler.
 */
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
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.net.createCSRFApplicationPlugin
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.routing

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondHandleFleetUrl(
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
) {
  // Only Default does real work; the other two modes answer 501 without reading the body.
  when (runMode) {
    is RunMode.PostInstallation -> {
      call.respondTextWriter(ContentType.Application.Json, HttpStatusCode.NotImplemented) {
        write("{\"error\":\"Not implemented in post installation mode\",\"runMode\":\"${runMode::class.simpleName}\"}")
      }
    }
    RunMode.GenerateAppCdsClassList -> {
      call.respond(HttpStatusCode.NotImplemented)
    }
    RunMode.Default -> {
      // Falls back to UTF-8 when the request names no charset, so a body sent without a charset
      // still decodes.
      val charset = try {
        call.request.contentCharset() ?: Charsets.UTF_8
      }
      catch (e: BadContentTypeFormatException) {
        // A malformed Content-Type header becomes a bad-request error instead of an unhandled
        // parse failure.
        throw BadRequestException(
          "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
          e
        )
      }
      // Reads the whole body into memory as one string in the chosen charset.
      val requestBody = call.receive<ByteReadChannel>().readRemaining().readText(charset)
      // Suspends until the handler is ready; if the deferred failed, its exception propagates and
      // OK is never sent.
      protocolHandler.await().handle(
        requestBody, shipScope, recentShips, httpClient, getDefaultShipDescriptor(coroutineContext)
      )
      // OK is sent only after handle has returned.
      call.respond(HttpStatusCode.OK)
    }
  }
}

/**
 * Implements the function type so it can be passed anywhere an Application setup lambda is
 * expected.
 */
internal class WithHttpApiEngine(
  private val crossOriginPlugin: ApplicationPlugin<Unit>,
  private val csrfToken: String,
  private val localStorage: LocalStorage,
  private val dockApiVersion: String,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
  private val runMode: RunMode,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val shipScope: ShipScope,
  private val recentShips: RecentShips,
  private val httpClient: HttpClientApi,
  private val dockExit: DockExit,
) : (Application) -> Unit {
  override fun invoke(application: Application) {
    application.install(crossOriginPlugin)
    application.install(createCSRFApplicationPlugin(csrfToken))
    // Lets each route match with or without a trailing slash.
    application.install(IgnoreTrailingSlash)
    application.routing(
      WithHttpApiRoutes(
        localStorage = localStorage,
        dockApiVersion = dockApiVersion,
        dockPaths = dockPaths,
        shipAutoUpdateEnabled = shipAutoUpdateEnabled,
        runMode = runMode,
        protocolHandler = protocolHandler,
        shipScope = shipScope,
        recentShips = recentShips,
        httpClient = httpClient,
        dockExit = dockExit,
      )
    )
  }
}
