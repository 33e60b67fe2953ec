package fleet.dock.impl

import fleet.bundles.LayerSelector
import fleet.codecache.ModuleLayerLoader
import fleet.codecache.PluginModules
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLayer
import fleet.dock.connectors.toShipLayerSelector
import kotlinx.coroutines.CoroutineScope

// Builds the ship bundle from the combined module layer and the per-selector plugin layers.
internal fun buildShipBundle(
    moduleLayerLoader: ModuleLayerLoader,
    allLayers: List<ModuleLayer>,
    layers: Map<LayerSelector, PluginModules>,
    shipBundleDescriptor: ShipDescriptor
): suspend CoroutineScope.() -> ShipBundle = {
    val layer = moduleLayerLoader.moduleLayer(allLayers, emptySet())
    val shipLayers = layers.map { (key, value) ->
        key.toShipLayerSelector() to ShipLayer(value.modules, value.layer, emptyMap())
    }.toMap()
    ShipBundle(layer, shipLayers, shipBundleDescriptor, shipBundleDescriptor.meta.toMap())
}
