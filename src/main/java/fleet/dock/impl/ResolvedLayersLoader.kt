/*
 * Loads the plugin layers of a ship descriptor whose selectors are in a fixed set, resolving them
 * concurrently through one coordinates resolution.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.bundles.LayerSelector
import fleet.bundles.ResolvedPluginLayer
import fleet.bundles.resolveParts
import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.toPluginDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ResolvedLayersLoader(
  private val coordinatesResolution: CoordinatesResolution,
  private val shipBundleDescriptor: ShipDescriptor,
  private val layerSelectors: Set<LayerSelector>
) {

  // Resolves the selected layers concurrently in this scope and waits for all of them.
  suspend fun CoroutineScope.loadResolvedLayers(): Map<LayerSelector, ResolvedPluginLayer> {
    // The first mapValues is eager, so every async starts before any await. Selectors the
    // descriptor lacks produce no entry, and an empty set gives an empty map.
    return resolveParts(
      coordinatesResolution,
      shipBundleDescriptor.toPluginDescriptor()
    ).layers.filterKeys { layerSelector ->
      layerSelector in layerSelectors
    }.mapValues { (_, layer) ->
      async { layer.resolveLayer(coordinatesResolution) }
    }.mapValues { (_, deferred) ->
      deferred.await()
    }
  }
}
