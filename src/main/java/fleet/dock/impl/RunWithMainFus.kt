package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.net.HttpClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Runs the dock inside withMainFus, so runDock starts only after every argument below is resolved.
 */
internal suspend fun CoroutineScope.runWithMainFus(
  httpClientApi: HttpClientApi,
  regionUrlMapper: Deferred<suspend (String) -> String>,
  dockVersion: String,
  anonymizedMachineIdGenerator: (String, String) -> String,
  startupStatistics: DockStartupStatistics,
  dockPaths: DockPaths,
  args: Array<String>,
  distributionLayout: FleetDistributionLayout,
  apiModuleLayer: ModuleLayer?,
  shutdown: DockExit,
) {
  // Awaiting here suspends until the region mapper completes, so runDock always receives an
  // already-completed Deferred.
  withMainFus(httpClientApi,
              regionUrlMapper.await(),
              // DockPaths must already be installed in the scope's context
              requireNotNull(coroutineContext[DockPaths]),
              dockVersion,
              anonymizedMachineIdGenerator) {
    // Receives the dockPaths parameter, while withMainFus gets the DockPaths from the coroutine
    // context.
    runDock(startupStatistics,
            dockPaths,
            args,
            httpClientApi,
            distributionLayout,
            regionUrlMapper,
            apiModuleLayer,
            dockVersion,
            shutdown)
  }
}
