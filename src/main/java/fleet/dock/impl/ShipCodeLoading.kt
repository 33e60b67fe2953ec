/*
 * Loads a ship's code and runs a body with its launcher. `withShipLauncher` resolves the requested
 * layers, loads them as module layers with the API layer as parent, opens and exports them, and
 * builds a `ShipBundle`. It then locates the bundle's single `ShipLauncherProvider` through
 * `ServiceLoader`. Switched to the ship coroutine context, it hands the body the launcher that
 * provider creates. Each stage runs in its own tracing span, and most helpers delegate to a
 * callable object invoked with the current scope.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.bundles.LayerSelector
import fleet.bundles.ResolvedPluginLayer
import fleet.codecache.PluginModules
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipLayerSelector
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.toLayerSelector
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.logging.KLoggers
import fleet.util.modules.ModuleInfo
import java.util.ServiceLoader
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

private object ShipCodeLoading {
  val logger = KLoggers.logger(ShipCodeLoading::class)
}

suspend fun withShipLauncher(
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  selectors: Set<ShipLayerSelector>,
  shipDescriptor: ShipDescriptor,
  moduleLayerLoader: ModuleLayerLoader,
  shipCoroutineContext: CoroutineContext,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
) {
  ShipCodeLoading.logger.info { "🚢🚢🚢 Loading ship code for version ${shipDescriptor.version.version} 🚢🚢🚢" }
  spannedScope("CodeLoading.withShipLauncher") {
    val bundle = loadShipBundle(
      coordinatesResolution = coordinatesResolution,
      apiModuleLayer = apiModuleLayer,
      selectors = selectors,
      shipBundleDescriptor = shipDescriptor,
      moduleLayerLoader = moduleLayerLoader
    )
    val provider = loadLauncherProvider(bundle)
    // Only launcher creation and the body run in `shipCoroutineContext`. Resolving, loading and
    // finding the provider happen in the caller's context.
    withContext(shipCoroutineContext) {
      shipLauncherBlock(bundle = bundle, provider = provider, body = body)
    }
  }
}

private fun loadLauncherProvider(
  bundle: ShipBundle,
): ShipLauncherProvider =
  span("load ship launcher provider") {
    val serviceLoader = ServiceLoader.load(bundle.moduleLayer, ShipLauncherProvider::class.java)
    // `single()` throws if no provider is found, or more than one, in the bundle's module layer
    // and the ancestor layers `ServiceLoader` also searches. Exactly one must be visible.
    serviceLoader.single()
  }


private suspend fun loadShipBundle(
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  selectors: Set<ShipLayerSelector>,
  shipBundleDescriptor: ShipDescriptor,
  moduleLayerLoader: ModuleLayerLoader,
): ShipBundle =
  spannedScope("loadShipCode") {
    // Turning the mapped list back into a set merges ship selectors that map to the same
    // `LayerSelector`.
    val layerSelectors = selectors.map { it.toLayerSelector() }.toSet()
    val resolved = spannedScope("resolving ship layers") {
      resolveShipLayers(
        coordinatesResolution = coordinatesResolution,
        shipDescriptor = shipBundleDescriptor,
        layerSelectors = layerSelectors
      )
    }
    // The dock's loader is taken from the outer scope's context, before entering the nested span
    val outerDockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
    // Wraps the outer loader, which may be null, together with the descriptor into a function that
    // builds a module layer from a set of `ModuleInfo`. `loadModuleLayers` receives this function.
    val loadDockModuleLayer = dockModuleLayerLoader(
      outer = outerDockModuleLayerLoader,
      shipDescriptor = shipBundleDescriptor,
    )
    val layers = spannedScope("loadShipModules") {
      loadModuleLayers(
        moduleLayerLoader = moduleLayerLoader,
        resolvedCode = resolved,
        layerSelectors = layerSelectors,
        parentLayer = apiModuleLayer,
        dockModuleLayerLoader = loadDockModuleLayer
      )
    }
    // Only the layer objects are kept, in the map's iteration order, for opening, exporting and
    // the bundle.
    val moduleLayers: List<ModuleLayer> = layers.values.map { it.layer }
    spannedScope("openAndExportModules") {
      openAndExportModules(moduleLayers = moduleLayers)
    }
    // This last span's value becomes the result of `loadShipBundle`.
    spannedScope("shipBundle") {
      shipBundle(
        moduleLayerLoader = moduleLayerLoader,
        moduleLayers = moduleLayers,
        codeLayers = layers,
        shipBundleDescriptor = shipBundleDescriptor,
      )
    }
  }

private suspend fun CoroutineScope.resolveShipLayers(
  coordinatesResolution: CoordinatesResolution,
  shipDescriptor: ShipDescriptor,
  layerSelectors: Set<LayerSelector>,
): Map<LayerSelector, ResolvedPluginLayer> =
  with(ResolvedLayersLoader(coordinatesResolution, shipDescriptor, layerSelectors)) {
    loadResolvedLayers()
  }

private fun dockModuleLayerLoader(
  outer: ((Any, Set<ModuleInfo>) -> ModuleLayer)?,
  shipDescriptor: ShipDescriptor,
): (Set<ModuleInfo>) -> ModuleLayer =
  ShipDockLayer(outer, shipDescriptor)

private suspend fun CoroutineScope.loadModuleLayers(
  moduleLayerLoader: ModuleLayerLoader,
  resolvedCode: Map<LayerSelector, ResolvedPluginLayer>,
  layerSelectors: Set<LayerSelector>,
  parentLayer: ModuleLayer,
  dockModuleLayerLoader: (Set<ModuleInfo>) -> ModuleLayer,
): Map<LayerSelector, PluginModules> =
  LoadPluginLayers(moduleLayerLoader, resolvedCode, layerSelectors, parentLayer, dockModuleLayerLoader)(this)

private suspend fun CoroutineScope.openAndExportModules(moduleLayers: List<ModuleLayer>) {
  openAndExportLayers(moduleLayers)(this)
}

private suspend fun CoroutineScope.shipBundle(
  moduleLayerLoader: ModuleLayerLoader,
  moduleLayers: List<ModuleLayer>,
  codeLayers: Map<LayerSelector, PluginModules>,
  shipBundleDescriptor: ShipDescriptor,
): ShipBundle =
  buildShipBundle(moduleLayerLoader, moduleLayers, codeLayers, shipBundleDescriptor)(this)

// Runs body with the launcher that the ship code's provider makes for this bundle.
private suspend fun CoroutineScope.shipLauncherBlock(
  bundle: ShipBundle,
  provider: ShipLauncherProvider,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
) {
  // The launcher is created inside its own span and only then passed to `body`, so the body's run
  // time is not counted in that span.
  body(span("create ship launcher") { provider.launcher(bundle) })
}
