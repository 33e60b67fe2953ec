// Stand-in for the dock connectors (fleet.dock.connectors): ship types and params, the HTTP API's
// requests, the default ship descriptor and helpers over the ship scope and local storage.
package fleet.dock.connectors

import fleet.bundles.LayerSelector
import fleet.bundles.PluginDescriptor
import fleet.bundles.PluginSignature
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.LocalStorageState
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.api.TransientShipParameters
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.util.UID
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The params of the workspace ship.
 */
@Serializable
sealed class WorkspaceServerParams {
  /**
   * Opens the workspace from command-line args.
   */
  @Serializable
  @SerialName("WorkspaceArgs")
  data class WorkspaceArgs(val args: List<String>) : WorkspaceServerParams()

  companion object {
    val type = ShipType("workspaceServer")
  }
}

/**
 * Opens a workspace on local files.
 */
@Serializable
data class LocalWorkspaceParams(val workspaceFiles: List<String>) {
  companion object {
    val type = ShipType("localWorkspace")
  }
}

object ConnectToRemoteWorkspace {
  val type = ShipType("connectToRemoteWorkspace")
}

enum class PostInstallationType { Optional, Required }

/**
 * The body of POST /ships/launch.
 */
@Serializable
data class LaunchShipRequest(
  val shipId: String,
  val descriptor: ShipDescriptor,
  val shipType: String,
  val shipParams: String,
)

/**
 * The body of POST /ships/{id}/perform.
 */
@Serializable
data class PerformRequest(val command: String, val params: Map<String, String> = emptyMap())

/**
 * One ship of GET /ships; [state] is null until the ship has started.
 */
@Serializable
data class RunningShipInfoSerializable(
  val id: String,
  val shipType: String,
  val shipParams: String,
  val state: Map<String, String>?,
)

/**
 * A ship descriptor in its JSON form, as bootstrap/ship.json holds it.
 */
class ShipPluginDescriptorSerializer : KSerializer<ShipDescriptor> by ShipDescriptor.serializer()

fun ShipDescriptor.toPluginDescriptor(): PluginDescriptor =
  PluginDescriptor(name, version.version, meta, layers.mapKeys { LayerSelector(it.key) }, signature?.let(::PluginSignature))

fun LayerSelector.toShipLayerSelector(): ShipLayerSelector = ShipLayerSelector(selector)

@JvmName("toShipLayerSelectorOf")
fun toShipLayerSelector(selector: LayerSelector): ShipLayerSelector = selector.toShipLayerSelector()

fun ShipLayerSelector.toLayerSelector(): LayerSelector = LayerSelector(selector)

fun TransientShipParameters.empty(): Map<String, Any?> = emptyMap()

/**
 * The dock API version the ship needs: its meta "dockApiVersion".
 */
fun getRequiredDockApiVersion(descriptor: ShipDescriptor): String? = descriptor.meta["dockApiVersion"]

/**
 * The distribution's default ship descriptor (DockPathKeys.defaultShipDescriptorPath). This
 * stand-in updates no descriptor, so auto-update and the stored state don't change it.
 */
fun getDefaultShipDescriptor(
  localStorage: LocalStorage?,
  dockApiVersion: String?,
  dockPaths: DockPaths,
  autoUpdateEnabled: Boolean,
): ShipDescriptor {
  val path = checkNotNull(dockPaths.getPath(DockPathKeys.defaultShipDescriptorPath)) { "default ship descriptor path is not set" }
  return Json.decodeFromString(ShipPluginDescriptorSerializer(), path.readText())
}

/**
 * The default ship descriptor for the dock of this context (DockPaths is required).
 */
@JvmName("getDefaultShipDescriptorOf")
fun getDefaultShipDescriptor(context: CoroutineContext): ShipDescriptor =
  getDefaultShipDescriptor(
    context[LocalStorage],
    context[dockApiVersion]?.value,
    checkNotNull(context[DockPaths]) { "must have DockPaths in coroutine context" },
    context[shipAutoUpdateEnabledKey]?.value ?: false,
  )

val CoroutineContext.defaultShipDescriptor: ShipDescriptor
  get() = getDefaultShipDescriptor(this)

/**
 * Launches a new ship whose params are [params] encoded with [serializer].
 */
fun <T> ShipScope.launchShip(
  descriptor: ShipDescriptor,
  shipType: ShipType,
  serializer: KSerializer<T>,
  params: T,
  transientShipParams: Map<String, Any?>,
): ShipHandle =
  launchShip(descriptor, shipType, ShipParams(Json.encodeToString(serializer, params)), transientShipParams,
             ShipId(UUID.randomUUID().toString()))

/**
 * The ships whose params name [workspaceUID] as their "workspaceUID".
 */
fun ShipScope.findShips(workspaceUID: UID): Map<ShipId, RunningShipInfo> =
  ships.value.filterValues { info ->
    val params = runCatching { Json.parseToJsonElement(info.shipParams.config) }.getOrNull()
    ((params as? JsonObject)?.get("workspaceUID") as? JsonPrimitive)?.content == workspaceUID.toString()
  }

/**
 * Runs body with the state stored under [key] and stores its last non-null value back.
 */
suspend fun withState(localStorage: LocalStorage, key: LocalStorageKey, body: suspend CoroutineScope.(LocalStorageState) -> Unit) {
  val state = LocalStorageState(MutableStateFlow(localStorage.getString(key)))
  try {
    coroutineScope { body(state) }
  }
  finally {
    state.state.value?.let { putString(localStorage, key, it) }
  }
}
