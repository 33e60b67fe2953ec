/*
 * Runs the server dock inside main FUS reporting. runWithMainFus waits for the region URL mapper,
 * starts reporting through withMainFus with the DockPaths taken from the coroutine context, and
 * hands the resulting FusApi to runDock. runDock starts a MainFusRunner in a child coroutine, then
 * runs ServerDockMainLambda between app start and stop reports. The coroutine context must hold
 * both DockPaths and mainFusAllowedStateFlow, or requireNotNull throws IllegalArgumentException.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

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
  // The mapper is awaited before withMainFus is entered, so startup suspends until the Deferred
  // completes. If it failed, await rethrows and the dock never runs.
  withMainFus(httpClientApi,
              regionUrlMapper.await(),
              // DockPaths must already be installed in the scope's context
              requireNotNull(coroutineContext[DockPaths]),
              dockVersion,
              anonymizedMachineIdGenerator) {
    // it is the FusApi that withMainFus passes to its block, and the dock reports through it.
    runDock(startupStatistics,
            dockPaths,
            args,
            httpClientApi,
            distributionLayout,
            regionUrlMapper,
            apiModuleLayer,
            dockVersion,
            shutdown,
            anonymizedMachineIdGenerator,
            it)
  }
}

/**
 * Runs the dock between the app start and stop reports, with the machine id map reported alongside
 * until the dock ends.
 */
private suspend fun CoroutineScope.runDock(startupStatistics: DockStartupStatistics,
                                           dockPaths: DockPaths,
                                           args: Array<String>,
                                           httpClientApi: HttpClientApi,
                                           distributionLayout: FleetDistributionLayout,
                                           regionUrlMapper: Deferred<suspend (String) -> String>,
                                           apiModuleLayer: ModuleLayer?,
                                           dockVersion: String,
                                           shutdown: DockExit,
                                           anonymizedMachineIdGenerator: (String, String) -> String,
                                           fusApi: FusApi) {
  // Reads the value held by the context element once, before the runner starts.
  val mainFusStateFlow = requireNotNull(coroutineContext[mainFusAllowedStateFlow]).value
  launch {
    // regionUrlMapper was already awaited in runWithMainFus, so this await returns the completed
    // value without suspending.
    MainFusRunner(httpClientApi, regionUrlMapper.await(), dockPaths, dockVersion, mainFusStateFlow, anonymizedMachineIdGenerator).run()
  }.use {
    DockLifecycleReports.reportAppStartStop(fusApi, LifecycleReports.AppType.Server, startupStatistics) {
      // The cast lets the lambda be called as a suspend extension on CoroutineScope. It then
      // receives the receiver in scope and the same fusApi used for the start and stop reports.
      val dock = ServerDockMainLambda(startupStatistics, dockPaths, args, httpClientApi, distributionLayout, regionUrlMapper, apiModuleLayer,
                                      dockVersion, shutdown, null) as suspend CoroutineScope.(FusApi) -> Unit
      dock(this, fusApi)
    }
  }
}
