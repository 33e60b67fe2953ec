// Stand-in for the code cache (fleet.codecache): module jars kept in code cache directories.
//
// Shapes:
// - CodeCache(fetchModule, paths, internal): fetchModule gives the HTTP client for module
//   downloads and internal the parameters that name this dock to the module server; the stand-in
//   downloads nothing, so a module missing from every path fails to resolve.
// - CodeCache.coordinatesResolution: module coordinates (a jar file name) -> the jar in the first
//   code cache path that holds it, in the order of `paths`.
// - CodeCache.withShipFactories(shipScopeSupplier, selectors, logTrace, body): runs
//   shipScopeSupplier.withShipScope(resolution, selectors, body), where resolution is
//   coordinatesResolution reporting each resolved jar to logTrace. The supplier builds the ship
//   scope and the recent ships and runs body with them.
package fleet.codecache

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

data class CodeCachePath(val path: Path, val writable: Boolean)

fun interface ShipScopeSupplier {
  suspend fun withShipScope(
    coordinatesResolution: CoordinatesResolution,
    selectors: Set<ShipLayerSelector>,
    body: suspend CoroutineScope.(shipScope: ShipScope, recentShips: RecentShips) -> Unit,
  )
}

class CodeCache(
  fetchModule: suspend () -> HttpClient,
  val paths: List<CodeCachePath>,
  internal: suspend () -> Map<String, String>,
) {
  val coordinatesResolution: CoordinatesResolution = CoordinatesResolution { coordinates ->
    paths.map { it.path.resolve(coordinates) }.firstOrNull { Files.isRegularFile(it) }
    ?: error("Module $coordinates is not in the code cache (${paths.joinToString { it.path.toString() }})")
  }

  suspend fun withShipFactories(
    shipScopeSupplier: ShipScopeSupplier,
    selectors: Set<ShipLayerSelector>,
    logTrace: (String) -> Unit,
    body: suspend CoroutineScope.(shipScope: ShipScope, recentShips: RecentShips) -> Unit,
  ) {
    val resolution = CoordinatesResolution { coordinates ->
      coordinatesResolution.resolve(coordinates).also { logTrace("code cache: $coordinates -> $it") }
    }
    shipScopeSupplier.withShipScope(resolution, selectors, body)
  }
}
