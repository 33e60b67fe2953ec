package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.fus.withAnonymizedMachineIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Runs the dock block with the shell environment and the anonymized machine id generator both set
 * up around it.
 */
internal suspend fun serverDockShellEnvironment(distributionLayout: FleetDistributionLayout,
                                                dockPaths: DockPaths,
                                                dockVersion: String,
                                                startupStatistics: DockStartupStatistics,
                                                args: Array<String>,
                                                apiModuleLayer: ModuleLayer,
                                                shutdown: DockExit) {
  withShellEnvironment(distributionLayout) { shellEnvPromise, uiShellEnvPromise ->
    withAnonymizedMachineIdGenerator {
      // Only the UI shell environment promise is passed on.
      execDockBlock(uiShellEnvPromise, dockPaths, dockVersion, startupStatistics, args, distributionLayout, apiModuleLayer, shutdown)
    }
  }
}
