/*
 * Nests recent-ship tracking, the licence API and a handle scope for launchers, then runs body
 * inside the ship scope built last. One running-ships flow feeds both withRecentShips and
 * WithShipScopeBody. Launcher requests go through a SharedShipLaunchers object, which passes the
 * descriptor-keyed map and the handle scope on to withShipLauncher.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.region.regionUrlMapperKey
import fleet.dock.impl.license.withLicenseApi
import fleet.util.async.handleScope
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Builds the ship scope: the recent ships follow its running ships, the licence API gives ships its
 * fetcher and evictor, and one launcher is shared by the ships of one descriptor.
 */
internal suspend fun withDockApiBody(
  codeCache: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  moduleLayerLoader: ModuleLayerLoader,
  selectors: Set<ShipLayerSelector>,
  shipCoroutineContext: CoroutineContext,
  localStorage: LocalStorage,
  dockApiVersion: String,
  dockPaths: DockPaths,
  body: suspend CoroutineScope.(ShipScope, RecentShips) -> Unit,
) {
  // Starts empty. The same flow instance goes to withRecentShips and WithShipScopeBody, so both
  // read one set of running ships.
  val runningShips = MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>(persistentHashMapOf())
  // checkNotNull throws IllegalStateException when shipCoroutineContext lacks regionUrlMapperKey,
  // before any licence work starts.
  withRecentShips(localStorage, runningShips) { recentShips ->
    withLicenseApi(checkNotNull(shipCoroutineContext[regionUrlMapperKey]).value) {
      // Launchers live in their own handle scope, which ends after the ship scope's.
      handleScope {
        val launchersScope = this
        // A concurrent map, so launcher requests from several coroutines can share it. It lives as
        // long as the handle scope, not as long as one request.
        val versionsCache = ConcurrentHashMap<ShipDescriptor, SharedShipLauncher>()
        val shipLaunchers = object : SharedShipLaunchers {
          override suspend fun withShipLauncher(descriptor: ShipDescriptor, body: suspend CoroutineScope.(ShipLauncher) -> Unit) {
            // Each request gets its own child scope, so this call returns only after the work
            // started in that scope ends. launchersScope is passed on beside it.
            coroutineScope {
              this.withShipLauncher(versionsCache, descriptor, launchersScope, codeCache, apiModuleLayer, selectors,
                                    moduleLayerLoader, shipCoroutineContext, body)
            }
          }
        }
        WithShipScopeBody(runningShips, dockApiVersion, localStorage, dockPaths, shipLaunchers) { shipScope ->
          FleetDockLogbackConfigurator.shipScope.set(shipScope)
          // The scope is published before body runs, so logging configured from it can see the
          // ship scope while body runs.
          body(shipScope, recentShips)
        }
      }
    }
  }
}
