package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the rest of the dock in the given context, which must hold the HttpClientApi. The proxy
 * configuration and the trust manager have already gone into that client.
 */
internal class ClientApi(
  private val coroutineContext: CoroutineContext,
  private val dockPaths: DockPaths,
  private val dockVersion: String,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val startupStatistics: DockStartupStatistics,
  proxySettings: HttpProxyConfiguration,
  trustManager: TrustManager,
  private val args: Array<String>,
  private val distributionLayout: FleetDistributionLayout,
  private val apiModuleLayer: ModuleLayer,
  private val shutdown: DockExit,
) {
  suspend fun run() {
    ServerDockLaunchScope(dockPaths, dockVersion, anonymizedMachineIdGenerator, startupStatistics, args, distributionLayout, apiModuleLayer,
                          shutdown)(CoroutineScope(coroutineContext), requireNotNull(coroutineContext[HttpClientApi]))
  }
}
