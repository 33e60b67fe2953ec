// Stand-in for the dock API (fleet.dock.api): ships, their descriptors, launchers and the ship scope.
//
// Shapes (other stand-ins build on them):
//   @Serializable data class ShipDescriptor(
//     name: String,
//     version: ShipDescriptor.Version,            // JSON: "version": "1.0.0"; `.version` gives the text
//     meta: Map<String, String> = emptyMap(),     // "dockApiVersion": the dock API version the ship needs
//     layers: Map<String, List<String>> = emptyMap(), // layer selector id -> module jar file names in the code cache
//     signature: String? = null,                  // base64 of a detached PGP signature of its signable form
//   )
//   bootstrap/ship.json holds this JSON form; toPluginDescriptor() (fleet.dock.connectors) gives
//   the descriptor as a fleet.bundles.PluginDescriptor.
//   Ship: state: StateFlow<Map<String, String>>, perform(method, args): Deferred<String?>, within(body)
//   ShipLauncher: suspend launch(scope, shipId, shipType, shipParams, transientParams): Ship
//   ShipLauncherProvider: launcher(bundle): ShipLauncher (found by ServiceLoader in the ship's module layer)
//   ShipBundle(moduleLayer, shipLayers: Map<ShipLayerSelector, ShipLayer>, descriptor, meta)
package fleet.dock.api

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

@Serializable
data class ShipDescriptor(
  val name: String,
  val version: Version,
  val meta: Map<String, String> = emptyMap(),
  val layers: Map<String, List<String>> = emptyMap(),
  val signature: String? = null,
) {
  @Serializable
  @JvmInline
  value class Version(val version: String)
}

@Serializable
@JvmInline
value class ShipId(val id: String)

data class ShipType(val type: String)

/**
 * The ship's parameters, as their JSON text.
 */
data class ShipParams(val config: String)

/**
 * Parameters handed to a ship next to its [ShipParams] but never stored: a `Map<String, Any?>`
 * (see fleet.dock.connectors.empty).
 */
object TransientShipParameters

/**
 * A running ship.
 */
interface Ship {
  /**
   * What the ship tells about itself, as names and texts.
   */
  val state: StateFlow<Map<String, String>>

  /**
   * Runs the ship command [method] with [args]; the deferred gives its answer or fails with the
   * reason.
   */
  fun perform(method: String, args: Map<String, String> = emptyMap()): Deferred<String?>

  /**
   * Runs body with this ship while the ship is running.
   */
  suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit)
}

interface ShipHandle {
  suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit)

  /**
   * Asks the ship to stop and returns at once.
   */
  fun shutdown()

  /**
   * Waits until the ship has stopped.
   */
  suspend fun join()

  /**
   * Waits until the ship has started and gives it.
   */
  suspend fun await(): Ship

  /**
   * The ship once it has started, else null; never suspends.
   */
  fun shipIfCompleted(): Ship?

  suspend fun ship(): Ship = await()

  /**
   * Stops the ship and waits until it has stopped.
   */
  suspend fun terminate() {
    shutdown()
    join()
  }
}

/**
 * Launches ships from the code of one ship bundle.
 */
interface ShipLauncher {
  /**
   * Starts the ship [shipId] of [shipType] with [shipParams] and [transientParams]; the ship runs in
   * [scope] and stops when [scope] ends.
   */
  suspend fun launch(
    scope: CoroutineScope,
    shipId: ShipId,
    shipType: ShipType,
    shipParams: ShipParams,
    transientParams: Map<String, Any?>,
  ): Ship
}

/**
 * The ship code's entry point, found through ServiceLoader in the ship bundle's module layer.
 */
interface ShipLauncherProvider {
  fun launcher(bundle: ShipBundle): ShipLauncher
}

data class ShipLayerSelector(val selector: String)

/**
 * One loaded layer of a ship: its module names and the module layer holding them.
 */
class ShipLayer(modules: Set<String>, layer: ModuleLayer, meta: Map<String, String>)

/**
 * A ship's loaded code: the module layer over all its layers, each layer by selector, the
 * descriptor it was loaded from and the descriptor's meta.
 */
class ShipBundle(
  val moduleLayer: ModuleLayer,
  shipLayers: Map<ShipLayerSelector, ShipLayer>,
  val descriptor: ShipDescriptor,
  meta: Map<String, String>,
)

sealed class ShipProgress {
  object PreLaunch : ShipProgress()
  object Launched : ShipProgress()
  data class Progress(val text: String) : ShipProgress()
}

fun interface ShipProgressReporting {
  fun report(progress: ShipProgress)
}

data class RunningShipInfo(
  val shipType: ShipType,
  val shipParams: ShipParams,
  val transientShipParameters: Map<String, Any?>,
  val shipBundleDescriptor: ShipDescriptor,
  val handle: ShipHandle,
  val meta: Map<String, String>,
)

data class RecentShipInfo(
  val shipType: ShipType,
  val shipParams: ShipParams,
  val shipState: Map<String, String>,
  val shipBundleDescriptor: ShipDescriptor?,
  val meta: Map<String, String>,
)

interface RecentShips {
  val state: StateFlow<Map<ShipId, RecentShipInfo>>
}

/**
 * The dock's running ships; kept in the coroutine context.
 */
interface ShipScope : CoroutineContext.Element {
  companion object : CoroutineContext.Key<ShipScope>

  override val key: CoroutineContext.Key<*> get() = ShipScope

  val ships: StateFlow<Map<ShipId, RunningShipInfo>>

  fun launchShip(
    descriptor: ShipDescriptor,
    shipType: ShipType,
    shipParams: ShipParams,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
  ): ShipHandle

  /**
   * Starts the ship [shipId] again with [descriptor], or with its own when null; null when there
   * is no such ship.
   */
  fun restartShip(shipId: ShipId, descriptor: ShipDescriptor?): ShipHandle?
}
