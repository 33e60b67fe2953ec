/*
 * Hands the startup of the dock's HTTP client to HttpClientStartup and suspends until its run
 * returns. The trust manager stays a Deferred the whole way, so this code never waits for it to
 * load.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Starts the dock's HTTP client from the proxy map and the lazily loaded trust manager.
 */
internal class ServerDockHttpClientLambda(private val trustManager: Deferred<TrustManager>) {
  suspend fun CoroutineScope.launch(proxySettings: Deferred<Map<String, String>>?,
                                    dockPaths: DockPaths,
                                    dockVersion: String,
                                    anonymizedMachineIdGenerator: (String, String) -> String,
                                    startupStatistics: DockStartupStatistics,
                                    args: Array<out String>,
                                    distributionLayout: FleetDistributionLayout,
                                    apiModuleLayer: ModuleLayer,
                                    shutdown: DockExit) {
    // requireNotNull throws IllegalArgumentException when proxySettings is null, so callers must
    // pass one despite the nullable type. The spread copies the Array<out String> into a new
    // Array<String>.
    HttpClientStartup(requireNotNull(proxySettings), trustManager, dockPaths, dockVersion, anonymizedMachineIdGenerator, startupStatistics,
                      arrayOf(*args), distributionLayout, apiModuleLayer, shutdown).run()
  }
}
