package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorageState
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.DockPathKeys
import fleet.net.HttpClientApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class MainHttpApiLambda(
  private val dockPaths: DockPaths,
  private val args: Array<String>,
  private val httpClientApi: HttpClientApi,
  private val distributionLayout: FleetDistributionLayout,
  private val regionUrlMapper: Deferred<suspend (String) -> String>,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val shutdown: DockExit,
) {
  private fun asIllegalArgument(e: IllegalArgumentException): IllegalArgumentException = e

  suspend operator fun invoke(scope: CoroutineScope, storage: LocalStorageState) {
    // A missing caches path throws before any deferred is created or withHttpApiExclusively runs.
    val cachesDir = dockPaths.getPath(DockPathKeys.cachesPath)
                    ?: throw IllegalArgumentException(
                      "caches path is not set"
                    )
    // The same gatewayScheme and portFileContent instances go to both the body and
    // withHttpApiExclusively, so a value one side completes is seen by the other; separate
    // instances would leave them unlinked.
    val gatewayScheme: CompletableDeferred<ShipScope> = CompletableDeferred()
    val portFileContent: CompletableDeferred<RecentShips> = CompletableDeferred()
    // Already completed with the args, so awaiting it never suspends.
    val argsDeferred = CompletableDeferred(this.args)
    val mode = RunMode.Default
    val serviceDispatcher = CompletableDeferred(FleetProtocolHandlerImpl())
    val args: Array<String> = this.args
    val httpClientApi: HttpClientApi = this.httpClientApi
    val innerLambda = HttpApiExclusiveBody(this.distributionLayout, this.regionUrlMapper, this.apiModuleLayer, this.dockVersion, gatewayScheme, portFileContent, this.args, this.shutdown)
    withHttpApiExclusively(
      args,
      argsDeferred,
      gatewayScheme,
      portFileContent,
      cachesDir,
      httpClientApi,
      mode,
      serviceDispatcher,
      innerLambda::invoke,
    )
  }
}

/**
 * Once exclusivity is settled, starts the ship; it completes the ship scope and recent ships
 * deferreds that the HTTP API serves.
 */
private class HttpApiExclusiveBody(
  private val distributionLayout: FleetDistributionLayout,
  private val regionUrlMapper: Deferred<suspend (String) -> String>,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val args: Array<String>,
  private val shutdown: DockExit,
) {
  suspend fun invoke(scope: CoroutineScope, exclusivity: ExclusivityResult) {
    startupShip(distributionLayout, regionUrlMapper, apiModuleLayer, dockVersion, shipScopeDeferred, recentShipsDeferred, args, shutdown,
                exclusivity)
  }
}
