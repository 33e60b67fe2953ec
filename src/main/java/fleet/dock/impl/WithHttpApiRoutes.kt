/*
 * Mounts the dock's HTTP API onto a Ktor Routing: a GET for the ship descriptor, POSTs for
 * handling Fleet URLs and for quitting, and a nested "ships" route group. The class holds every
 * dependency the handlers need and gives each handler factory only its own subset. Because it is a
 * function of Routing, it can be passed wherever a routing setup block is expected.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi

import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

import kotlinx.coroutines.Deferred

internal class WithHttpApiRoutes(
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
) : (Routing) -> Unit {
  override fun invoke(routing: Routing) {
    routing.get(
      path = "shipDescriptor",
      body = shipDescriptorHandler(
        localStorage = localStorage,
        dockApiVersion = dockApiVersion,
        dockPaths = dockPaths,
        shipAutoUpdateEnabled = shipAutoUpdateEnabled,
      )
    )
    routing.post(
      path = "handleFleetUrl",
      body = fleetUrlHandler(
        runMode = runMode,
        protocolHandler = protocolHandler,
        shipScope = shipScope,
        recentShips = recentShips,
        httpClient = httpClient,
      )
    )
    routing.post(
      path = "quit",
      body = quitHandler(dockExit)
    )
    // Unlike the single-endpoint get/post calls above, route opens a subtree under the "ships"
    // prefix, and shipsRoute defines the child endpoints inside it.
    routing.route(
      path = "ships",
      build = shipsRoute(shipScope)
    )
  }
}
