package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.net.createCSRFApplicationPlugin

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.routing

import kotlinx.coroutines.Deferred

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
  /**
   * Plugins go in before routing, at application level, so the cross-origin and CSRF checks cover
   * every route WithHttpApiRoutes registers.
   */
  override fun invoke(application: Application) {
    application.install(crossOriginPlugin)
    // The CSRF plugin is built from csrfToken passed in by the caller.
    application.install(createCSRFApplicationPlugin(csrfToken))
    // Makes "ships/" and "ships" resolve to the same route.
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
