/*
 * Entry point of the server dock. `main` notes the wall-clock time, then gives `withDebugProbes`
 * the API module layer and a callback from `serverMainBlock`, which takes the probes (or null) and
 * runs the rest of startup. `sudoRunBlocking` wraps `runBlocking` for code outside coroutines.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.Dock
import fleet.dock.bootstrap.DockKind
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal const val SHUTDOWN_TIMEOUT_MS = 60_000L

/**
 * Blocks the calling thread until block completes and returns its result.
 */
internal fun <T> sudoRunBlocking(
  context: CoroutineContext = EmptyCoroutineContext,
  block: suspend CoroutineScope.() -> T,
): T =
  runBlocking(context, block)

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
    val mainStart = System.currentTimeMillis()
    // `mainStart` is read before the probes are set up, so the callback can later record how long
    // that setup took.
    withDebugProbes(apiModuleLayer,
                    serverMainBlock(mainStart, dockVersion, args, startupStatistics, distributionLayout, apiModuleLayer))
  }

}
