package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.defaultShipDescriptor
import fleet.dock.connectors.empty
import fleet.dock.connectors.launchShip
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class ShipStartupCoroutine(
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val args: Array<String>,
  private val shutdown: DockExit,
) {
  suspend operator fun invoke(scope: CoroutineScope, shipScope: ShipScope, recentShips: RecentShips) {
    // These are completed before any ship launches. A repeat complete on a finished deferred is
    // ignored, so the first values stay.
    shipScopeDeferred.complete(shipScope)
    recentShipsDeferred.complete(recentShips)
    // Only an exact argument matches. The full args list, flag included, is still passed to the
    // workspace ship.
    val noDefaultWorkspace = "--noDefaultWorkspace" in args
    // launch the default workspace ship unless it was disabled on the command line
    if (!noDefaultWorkspace) {
      shipScope.launchShip(
        scope.coroutineContext.defaultShipDescriptor,
        WorkspaceServerParams.type,
        WorkspaceServerParams.serializer(),
        WorkspaceServerParams.WorkspaceArgs(args = args.toList()),
        TransientShipParameters.empty(),
      )
    }
    // 60000 ms (one minute) applies only when the default workspace is skipped, otherwise 0 is
    // passed. The watchdog's block waits until the dock is asked to quit.
    withWatchDog(timeout = if (noDefaultWorkspace) 60000L else 0L) { shutdown.join() }
  }
}

internal fun shipStartup(
  shipScopeDeferred: CompletableDeferred<ShipScope>,
  recentShipsDeferred: CompletableDeferred<RecentShips>,
  args: Array<String>,
  shutdown: DockExit,
): suspend CoroutineScope.(ShipScope, RecentShips) -> Unit =
  ShipStartupCoroutine(shipScopeDeferred, recentShipsDeferred, args, shutdown)::invoke
