/*
 * Builds a coroutine context holding the machine id, the region URL mapper and optional region
 * settings as dock context elements, then runs withDockApiBody inside it. The same context is also
 * passed to withDockApiBody as an argument.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.machineId
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.region.regionUrlMapperKey
import fleet.dock.connectors.region.regionsDockContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal suspend fun CoroutineScope.withDockApiCoroutine(
  machineIdDeferred: Deferred<String>?,
  regionUrlMapper: suspend (String) -> String,
  regionSettings: RegionSettings?,
  codeCache: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  moduleLayerLoader: ModuleLayerLoader,
  selectors: Set<ShipLayerSelector>,
  localStorage: LocalStorage,
  dockApiVersion: String,
  dockPaths: DockPaths,
  body: suspend CoroutineScope.(shipScope: ShipScope, recentShips: RecentShips) -> Unit,
) {
  // The dock context is built from scratch; withContext merges it into the current one.
  val machineContext: CoroutineContext = when (machineIdDeferred) {
    // With no deferred machine id, no machine id element is added.
    null -> EmptyCoroutineContext
    else -> DockContextElement(machineId, machineIdDeferred)
  }
  // The region URL mapper element is always added, while region settings add their context only
  // when non-null; on a key clash, the right-hand element of `+` wins.
  val extendedContext = machineContext
    .let { context -> context + DockContextElement(regionUrlMapperKey, regionUrlMapper) }
    .let { context -> context + (regionSettings?.let(::regionsDockContext) ?: EmptyCoroutineContext) }

  withContext(extendedContext) {
    // Body runs under the merged context and receives the ship scope and recent ships.
    withDockApiBody(
      codeCache,
      apiModuleLayer,
      moduleLayerLoader,
      selectors,
      extendedContext,
      localStorage,
      dockApiVersion,
      dockPaths,
      body
    )
  }
}
