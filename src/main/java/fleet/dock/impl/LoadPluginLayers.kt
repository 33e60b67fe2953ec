/*
 * Loads plugin modules for a set of layer selectors and returns them keyed by selector. The
 * constructor collects the resolved layers, the selectors, an API module layer and a callback that
 * builds a module layer from a set of modules, and invoke hands them all to loadPluginModules.
 */
package fleet.dock.impl

import fleet.bundles.LayerSelector
import fleet.bundles.ResolvedPluginLayer
import fleet.bundles.sortByInternalDependencies
import fleet.codecache.ModuleLayerLoader
import fleet.codecache.PluginModules
import fleet.codecache.loadPluginModules
import fleet.util.modules.ModuleInfo

import kotlinx.coroutines.CoroutineScope

internal class LoadPluginLayers(
  private val moduleLayerLoader: ModuleLayerLoader,
  private val resolvedLayers: Map<LayerSelector, ResolvedPluginLayer>,
  private val layerSelectors: Set<LayerSelector>,
  private val apiModuleLayer: ModuleLayer,
  private val loadDockModuleLayer: (Set<ModuleInfo>) -> ModuleLayer,
) {
  /**
   * Selectors are passed in the order given by sortByInternalDependencies, along with an empty map
   * and a list holding only apiModuleLayer.
   */
  suspend operator fun invoke(scope: CoroutineScope): Map<LayerSelector, PluginModules> =
    loadPluginModules(
      moduleLayerLoader,
      resolvedLayers,
      layerSelectors.sortByInternalDependencies(),
      emptyMap(),
      listOf(apiModuleLayer),
      loadDockModuleLayer
    )
}
