package fleet.dock.impl

import fleet.dock.bootstrap.Dock
import fleet.dock.bootstrap.DockKind
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout

internal class ServerDock : Dock {

  override val dockKind: DockKind
    get() = DockKind("Server")

  override fun main(
    apiModuleLayer: ModuleLayer,
    dockVersion: String,
    distributionLayout: FleetDistributionLayout,
    startupStatistics: DockStartupStatistics,
    dockModuleLayersStorage: DockModuleLayersStorage,
    args: Array<out String>,
  ) {
    // Read before withDebugProbes is entered, so the start time given to serverMainBlock also
    // covers whatever withDebugProbes does first.
    val mainStart = System.currentTimeMillis()
    withDebugProbes(apiModuleLayer,
                    serverMainBlock(mainStart, dockVersion, args, startupStatistics, distributionLayout, apiModuleLayer))
  }

}
