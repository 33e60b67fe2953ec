// Stand-in for the code cache's module layer loading (fleet.codecache): builds real module layers
// from module jars (a jar without module-info becomes an automatic module, which reads the class
// path).
package fleet.codecache

import fleet.bundles.LayerSelector
import fleet.bundles.ResolvedPluginLayer
import fleet.bundles.internalDependencies
import fleet.util.modules.ModuleInfo
import java.lang.module.Configuration
import java.lang.module.ModuleFinder

fun interface ModuleLayerLoader {
  /** A layer of the given modules whose parents are [parents], in that order. */
  fun moduleLayer(parents: List<ModuleLayer>, modules: Set<ModuleInfo>): ModuleLayer

  companion object {
    /** Defines the modules with one class loader, whose parent is the dock's class loader. */
    fun production(): ModuleLayerLoader = ModuleLayerLoader { parents, modules ->
      val finder = ModuleFinder.of(*modules.map { it.path }.toTypedArray())
      val configuration = Configuration.resolve(
        finder,
        parents.map { it.configuration() },
        ModuleFinder.of(),
        finder.findAll().map { it.descriptor().name() }
      )
      ModuleLayer.defineModulesWithOneLoader(configuration, parents, ModuleLayerLoader::class.java.classLoader).layer()
    }
  }
}

/** The names of the modules of one plugin layer and the module layer they were loaded into. */
class PluginModules(val modules: Set<String>, val layer: ModuleLayer)

/**
 * Loads the resolved layers in the order of [sortedSelectors] (selectors without a resolved layer
 * are skipped). Each layer's parents are the layers it depends on (loaded here or in [existing])
 * followed by [parentLayers]; the dock layer is loaded by [loadDockModuleLayer]. Returns the
 * layers loaded here.
 */
fun loadPluginModules(
  moduleLayerLoader: ModuleLayerLoader,
  resolvedLayers: Map<LayerSelector, ResolvedPluginLayer>,
  sortedSelectors: List<LayerSelector>,
  existing: Map<LayerSelector, PluginModules>,
  parentLayers: List<ModuleLayer>,
  loadDockModuleLayer: (Set<ModuleInfo>) -> ModuleLayer,
): Map<LayerSelector, PluginModules> {
  val loaded = LinkedHashMap<LayerSelector, PluginModules>()
  for (selector in sortedSelectors) {
    val modules = resolvedLayers[selector]?.modules ?: continue
    val layer = if (selector == LayerSelector.dock) {
      loadDockModuleLayer(modules)
    }
    else {
      val dependencies = selector.internalDependencies().mapNotNull { (loaded[it] ?: existing[it])?.layer }
      moduleLayerLoader.moduleLayer(dependencies + parentLayers, modules)
    }
    loaded[selector] = PluginModules(layer.modules().map { it.name }.toSet(), layer)
  }
  return loaded
}
