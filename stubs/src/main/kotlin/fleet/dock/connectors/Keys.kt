// Stand-in for the dock connectors (fleet.dock.connectors): the dock's context keys and paths.
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPath
import fleet.dock.api.LocalStorageKey
import fleet.util.modules.ModuleInfo
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope

object DockPathKeys {
  val fleetCfgPath = DockPath<Path>("fleetCfgPath")
  val bundledCodeCachePath = DockPath<Path>("bundledCodeCachePath")
  val defaultShipDescriptorPath = DockPath<Path>("defaultShipDescriptorPath")
  val defaultBundlesDescriptorsPath = DockPath<Path>("defaultBundlesDescriptorsPath")
  val launcherPath = DockPath<Path>("launcherPath")
  val printEnvPath = DockPath<Path>("printEnvPath")
  val configPath = DockPath<Path>("configPath")
  val logsPath = DockPath<Path>("logsPath")
  val cachesPath = DockPath<Path>("cachesPath")
  val codeCachePath = DockPath<Path>("codeCachePath")
  val heapDumpPath = DockPath<Path>("heapDumpPath")
  val bundledIntelliJPath = DockPath<Path>("bundledIntelliJPath")
  val userHomePath = DockPath<Path>("userHomePath")
  val preferencesPath = DockPath<Path>("preferencesPath")
  val keymapPath = DockPath<Path>("keymapPath")
  val appCDSDumpPath = DockPath<Path>("appCDSDumpPath")
  val appCDSDumpExecutablePath = DockPath<Path>("appCDSDumpExecutablePath")
  val appCDSBuildClassListExecutablePath = DockPath<Path>("appCDSBuildClassListExecutablePath")
}

/**
 * The dock API version the dock offers to ships.
 */
val dockApiVersion = DockContextElement.Key<String>("dockApiVersion")

/**
 * Whether the default ship descriptor may be updated.
 */
val shipAutoUpdateEnabledKey = DockContextElement.Key<Boolean>("shipAutoUpdateEnabled")

private val shipStartTimeNanosKey = DockContextElement.Key<Long>("shipStartTimeNanos")

/**
 * System.nanoTime() when the ship being launched passed its checks.
 */
fun getShipStartTimeNanos(): DockContextElement.Key<Long> = shipStartTimeNanosKey

/**
 * Loads dock modules for a ship: (ship name, module path) -> module layer.
 */
val dockModuleLayerLoaderKey = DockContextElement.Key<(Any, Set<ModuleInfo>) -> ModuleLayer>("dockModuleLayerLoader")

val machineId = DockContextElement.Key<Deferred<String>>("machineId")

/**
 * The proxy map read from the shell environment.
 */
val proxySettings = DockContextElement.Key<Deferred<Map<String, String>?>>("proxySettings")

/**
 * The local storage key of the trusted plugins state.
 */
val trustedPluginsStateKey = LocalStorageKey("trusted_plugins", "1")

/**
 * Runs body with the settings of the current context; this stand-in has no settings of its own.
 */
suspend fun <T> withCapturedLocalSettings(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
