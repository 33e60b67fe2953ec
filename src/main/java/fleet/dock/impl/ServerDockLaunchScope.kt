package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.region.regionUrlMapper
import fleet.net.HttpClientApi
import fleet.util.async.async
import fleet.util.async.track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ServerDockLaunchScope(
  private val dockPaths: DockPaths,
  private val dockVersion: String,
  private val anonymizedMachineIdGenerator: (userName: String, machineId: String) -> String,
  private val startupStatistics: DockStartupStatistics,
  private val args: Array<String>,
  private val distributionLayout: FleetDistributionLayout,
  private val apiModuleLayer: ModuleLayer,
  private val shutdown: DockExit
) {
  
  /**
   * Declared as an operator so callers invoke an instance directly, as launchScope(scope, api).
   */
  suspend operator fun invoke(scope: CoroutineScope, api: HttpClientApi) {
    // Started in the caller's scope and not joined, so this block runs alongside the region mapper
    // setup below rather than before it.
    scope.launch(
      block = ServerDockLaunchBlock(metaHandle = dockPaths)
    )
    
    // The region URL mapper is started as a tracked resource and the rest of the dock runs while it is in use
    RegionSettings().let { settings ->
      val selectedRegionId = settings.selectedRegionId
      // The selected region id is read once, before the mapper starts, and the same HttpClientApi
      // serves both the URL lookup and the use block.
      regionUrlMapper(selectedRegionId = selectedRegionId,
                      lookup = ServerDockUrlLookup(api = api))
        .async()
        .track("regionUrlMapper")
        .use(
          ServerDockUseBlock(
            api = api,
            dockVersion = dockVersion,
            anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
            startupStatistics = startupStatistics,
            dockPaths = dockPaths,
            args = args,
            distributionLayout = distributionLayout,
            apiModuleLayer = apiModuleLayer,
            shutdown = shutdown
          )
        )
    }
  }
}
