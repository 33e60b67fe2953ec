/*
 * Starts the ship only when the exclusivity check succeeded, passing dock metadata, the awaited
 * region mapper and the workspace layer selectors into withDockApi.
 */
package fleet.dock.impl

import fleet.bundles.workspaceLayers
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.toShipLayerSelector
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Callers get the ship scope and recent ships through the two deferreds; this function never
 * completes them itself but hands them to shipStartup.
 */
internal suspend fun startupShip(
  distributionLayout: FleetDistributionLayout,
  regionUrlMapper: Deferred<suspend (region: String) -> String>,
  apiModuleLayer: ModuleLayer,
  dockVersion: String,
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  args: Array<String>,
  shutdown: DockExit,
  exclusivity: ExclusivityResult
) {
  when (exclusivity) {
    ExclusivityResult.SUCCESS -> {
      val dockMetadata = distributionLayout.readDockMetadata()

      // Arguments are evaluated in written order, so the call suspends on regionUrlMapper.await()
      // before withDockApi is entered, and shipStartup runs only to build the body value.
      withDockApi(
        apiModuleLayer = apiModuleLayer,
        dockMetadata = dockMetadata,
        regionUrlMapper = regionUrlMapper.await(),
        dockVersion = dockVersion,
        selectors = workspaceLayers.map(::toShipLayerSelector).toSet(),
        moduleLayerLoader = ModuleLayerLoader.production(),
        body = shipStartup(
          shipScopeDeferred,
          recentShipsDeferred,
          args,
          shutdown
        )
      )
    }
    // Both outcomes return at once, leaving the deferreds and shutdown untouched.
    ExclusivityResult.REQUEST_SENT,
    ExclusivityResult.FAILED -> Unit
  }
}
