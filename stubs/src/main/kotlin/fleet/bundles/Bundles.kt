// Stand-in for the plugin bundle model (fleet.bundles): the plugin descriptor, its layers and the
// resolution of a layer's module coordinates to module jars.
//
// PluginDescriptor(name, version, meta, layers: layer selector -> module coordinates (jar file
// names in the code cache), signature: the ASCII-armored detached PGP signature of
// encodeToSignableString(descriptor)).
package fleet.bundles

import fleet.util.modules.ModuleInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Path

/**
 * Names a layer of a plugin. Layers depend on each other in a fixed way (see
 * [sortByInternalDependencies]): the workspace layer reads the dock layer.
 */
@Serializable
@JvmInline
value class LayerSelector(val selector: String) {
  companion object {
    /** Modules loaded into the dock itself (through the dock's module layer loader). */
    val dock = LayerSelector("dock")
    val workspace = LayerSelector("workspace")
  }
}

/** The layers a workspace ship is loaded from. */
val workspaceLayers: List<LayerSelector> = listOf(LayerSelector.dock, LayerSelector.workspace)

private val dependencies: Map<LayerSelector, List<LayerSelector>> =
  mapOf(LayerSelector.workspace to listOf(LayerSelector.dock))

/** Orders the selectors so that every layer comes after the layers it depends on. */
fun Collection<LayerSelector>.sortByInternalDependencies(): List<LayerSelector> {
  val sorted = LinkedHashSet<LayerSelector>()
  fun visit(selector: LayerSelector) {
    if (selector in sorted) return
    dependencies[selector].orEmpty().filter { it in this }.forEach(::visit)
    sorted.add(selector)
  }
  forEach(::visit)
  return sorted.toList()
}

/** The layers a selector reads. */
fun LayerSelector.internalDependencies(): List<LayerSelector> = dependencies[this].orEmpty()

@Serializable
@JvmInline
value class PluginSignature(val text: String) {
  val bytes: ByteArray get() = text.toByteArray()
}

@Serializable
data class PluginDescriptor(
  val name: String,
  val version: String,
  val meta: Map<String, String>,
  val layers: Map<LayerSelector, List<String>>,
  val signature: PluginSignature?,
)

/** Finds the module jar that module coordinates name. */
fun interface CoordinatesResolution {
  suspend fun resolve(coordinates: String): Path
}

/** The module jars of one layer. */
data class ResolvedPluginLayer(val modules: Set<ModuleInfo>)

class PluginLayer(val coordinates: List<String>) {
  suspend fun resolveLayer(coordinatesResolution: CoordinatesResolution): ResolvedPluginLayer =
    ResolvedPluginLayer(coordinates.map { ModuleInfo(coordinatesResolution.resolve(it)) }.toSet())
}

class PluginParts(val layers: Map<LayerSelector, PluginLayer>)

/** The descriptor lists its layers itself, so nothing needs resolving to find them. */
fun resolveParts(coordinatesResolution: CoordinatesResolution, pluginDescriptor: PluginDescriptor): PluginParts =
  PluginParts(pluginDescriptor.layers.mapValues { (_, coordinates) -> PluginLayer(coordinates) })

/** The text that the signature signs: the descriptor without its signature, as compact JSON. */
fun encodeToSignableString(pluginDescriptor: PluginDescriptor): String =
  Json.encodeToString(PluginDescriptor.serializer(), pluginDescriptor.copy(signature = null))
