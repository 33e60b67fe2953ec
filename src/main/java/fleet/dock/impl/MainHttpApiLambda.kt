/*
 * Starts the dock's HTTP API. MainHttpApiLambda reads the caches path and creates empty ship-scope
 * and recent-ships deferreds, plus args and protocol-handler deferreds that are already completed.
 * It passes these and the HTTP client to withHttpApiExclusively. HttpApiExclusiveBody is handed
 * over as the callback, so startupShip runs when withHttpApiExclusively invokes it with an
 * ExclusivityResult.
 */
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
    // A missing caches path fails with IllegalArgumentException before any deferred or handler is
    // created, so withHttpApiExclusively is never reached.
    val cachesDir = dockPaths.getPath(DockPathKeys.cachesPath)
                    ?: throw IllegalArgumentException(
                      "caches path is not set"
                    )
    // The same shipScopeDeferred and recentShipsDeferred instances go to both the body and
    // withHttpApiExclusively, so a value one side completes is seen by the other; separate
    // instances would leave them unlinked.
    val shipScopeDeferred: CompletableDeferred<ShipScope> = CompletableDeferred()
    val recentShipsDeferred: CompletableDeferred<RecentShips> = CompletableDeferred()
    // Unlike the two deferreds above, the args and protocol-handler deferreds are created already
    // completed, so awaiting them returns at once.
    val argsDeferred = CompletableDeferred(this.args)
    val mode = RunMode.Default
    val protocolHandler = CompletableDeferred(FleetProtocolHandlerImpl())
    // The body keeps its own copies of the constructor values and the shared deferreds, because
    // the callback receives only a scope and the exclusivity result.
    val innerLambda = HttpApiExclusiveBody(this.distributionLayout, this.regionUrlMapper, this.apiModuleLayer, this.dockVersion, shipScopeDeferred, recentShipsDeferred, this.args, this.shutdown)
    withHttpApiExclusively(
      args,
      argsDeferred,
      shipScopeDeferred,
      recentShipsDeferred,
      cachesDir,
      httpClientApi,
      mode,
      protocolHandler,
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
  /**
   * Hands the exclusivity outcome, together with everything captured at construction, to
   * startupShip in one call.
   */
  suspend fun invoke(scope: CoroutineScope, exclusivity: ExclusivityResult) {
    startupShip(distributionLayout, regionUrlMapper, apiModuleLayer, dockVersion, shipScopeDeferred, recentShipsDeferred, args, shutdown,
                exclusivity)
  }
}
