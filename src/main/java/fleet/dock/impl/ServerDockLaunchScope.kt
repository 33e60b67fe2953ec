/*
 * Starts the server-side dock inside a caller-supplied coroutine scope. The heap dump setup is
 * launched as a child coroutine and never joined, so it runs alongside the rest of startup. The
 * selected region id from RegionSettings and a client factory backed by the HttpClientApi feed
 * regionUrlMapper. Its result reaches runWithMainFus as a Deferred through ServerDockUseBlock.
 * Each block is a small class implementing a suspend function type, holding only the values it
 * forwards.
 */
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
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Stores every startup input once so invoke can pass them through unchanged to the use block; it
 * keeps no other state.
 */
internal class ServerDockLaunchScope(
  private val dockPaths: DockPaths,
  private val dockVersion: String,
  private val anonymizedMachineIdGenerator: (recorderId: String, salt: String) -> String,
  private val startupStatistics: DockStartupStatistics,
  private val args: Array<String>,
  private val distributionLayout: FleetDistributionLayout,
  private val apiModuleLayer: ModuleLayer,
  private val shutdown: DockExit
) {
  
  /**
   * Suspends until the use call returns; scope only parents the heap dump coroutine, which is
   * started first and not awaited here.
   */
  suspend operator fun invoke(scope: CoroutineScope, api: HttpClientApi) {
    scope.launch(
      block = ServerDockLaunchBlock(dockPaths = dockPaths)
    )
    
    // The region URL mapper is started as a tracked resource and the rest of the dock runs while it is in use
    RegionSettings().let { settings ->
      val selectedRegionId = settings.selectedRegionId
      regionUrlMapper(selectedRegion = selectedRegionId,
                      httpClientFactory = ServerDockUrlLookup(api = api))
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

/**
 * Sets the JVM's heap dump path from the dock's paths.
 */
private class ServerDockLaunchBlock(private val dockPaths: DockPaths) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    setupHeapDump(dockPaths)
  }
}

/**
 * The region URL mapper loads its mappings with the dock's HTTP client.
 */
private class ServerDockUrlLookup(private val api: HttpClientApi) : suspend () -> HttpClient {
  /**
   * Calls api.httpClient() on each request from the mapper and returns that client as is.
   */
  override suspend fun invoke(): HttpClient = api.httpClient()
}

/**
 * Runs the dock with statistics while the region URL mapper is in use.
 */
private class ServerDockUseBlock(
  private val api: HttpClientApi,
  private val dockVersion: String,
  private val anonymizedMachineIdGenerator: (String, String) -> String,
  private val startupStatistics: DockStartupStatistics,
  private val dockPaths: DockPaths,
  private val args: Array<String>,
  private val distributionLayout: FleetDistributionLayout,
  private val apiModuleLayer: ModuleLayer,
  private val shutdown: DockExit,
) : suspend CoroutineScope.(Deferred<suspend (String) -> String>) -> Unit {
  /**
   * The mapper is forwarded still as a Deferred; this method never awaits it itself.
   */
  override suspend fun invoke(scope: CoroutineScope, regionUrlMapper: Deferred<suspend (String) -> String>) {
    scope.runWithMainFus(api, regionUrlMapper, dockVersion, anonymizedMachineIdGenerator, startupStatistics, dockPaths, args,
                         distributionLayout, apiModuleLayer, shutdown)
  }
}
