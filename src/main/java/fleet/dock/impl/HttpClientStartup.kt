/*
 * Starts the dock's HTTP client API from values gathered at startup. run() gives withHttpClientApi
 * two suspending loaders, one that turns the deferred proxy map into a proxy configuration through
 * ProxyConfigurationLoader and one that awaits the trust manager, then builds ClientApi from their
 * results plus the stored fields and runs it.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.net.withHttpClientApi
import javax.net.ssl.TrustManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext

/**
 * The suppression only silences the IDE inspection for parameters always given the same value and
 * does not change behavior.
 */
@Suppress("SameParameterValue")
internal class HttpClientStartup(
    private val proxySettings: Deferred<Map<String, String>>,
    private val trustManagerDeferred: Deferred<TrustManager>,
    private val dockPaths: DockPaths,
    private val dockVersion: String,
    private val anonymizedMachineIdGenerator: (recorderId: String, salt: String) -> String,
    private val startupStatistics: DockStartupStatistics,
    private val args: Array<String>,
    private val distributionLayout: FleetDistributionLayout,
    private val apiModuleLayer: ModuleLayer,
    private val shutdown: DockExit,
) {

    /**
     * Suspends until ClientApi.run() finishes. Every constructor value is passed on as is, except
     * the two deferreds, which ClientApi receives as the proxy configuration and the trust manager.
     */
    suspend fun run() {
        // The proxy loader runs inside coroutineScope, so any child coroutines started by load
        // complete or fail before the proxy value is returned.
        withHttpClientApi(
            { coroutineScope { with(ProxyConfigurationLoader) { load(proxySettings) } } },
            { awaitTrustManager(trustManagerDeferred) },
        ) { proxy, trustManager ->
            ClientApi(
                coroutineContext = currentCoroutineContext(),
                dockPaths = dockPaths,
                dockVersion = dockVersion,
                anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
                startupStatistics = startupStatistics,
                proxySettings = proxy,
                trustManager = trustManager,
                args = args,
                distributionLayout = distributionLayout,
                apiModuleLayer = apiModuleLayer,
                shutdown = shutdown,
            ).run()
        }
    }
}
