// Stand-in for the distribution's bootstrap (fleet.dock.bootstrap), the host that starts the dock:
// the Dock entry point and what the host hands it (distribution layout, startup times, user home).
package fleet.dock.bootstrap

import fleet.dock.metadata.DockMetadata
import java.nio.file.Path

/**
 * A dock program; the host finds it through ServiceLoader and calls [main].
 */
interface Dock {
  val dockKind: DockKind

  fun main(
    apiModuleLayer: ModuleLayer,
    dockVersion: String,
    distributionLayout: FleetDistributionLayout,
    startupStatistics: DockStartupStatistics,
    dockModuleLayersStorage: DockModuleLayersStorage,
    args: Array<out String>,
  )
}

data class DockKind(val name: String)

/**
 * The module layers the host keeps for the dock; this host loads the dock on the class path and
 * keeps none.
 */
class DockModuleLayersStorage

/**
 * Start times in epoch milliseconds: the JVM's, and the host's before and after its own work.
 */
class DockStartupStatistics(
  private val jvmStartTimeMs: Long,
  private val bootstrapStartTimeMs: Long,
  private val bootstrapEndTimeMs: Long,
) {
  fun jvmStartTimeMs(): Long = jvmStartTimeMs
  fun bootstrapStartTimeMs(): Long = bootstrapStartTimeMs
  fun bootstrapEndTimeMs(): Long = bootstrapEndTimeMs
}

/**
 * The files of the distribution in [directory].
 */
class FleetDistributionLayout(private val directory: Path) {
  fun distributionDirectory(): Path? = directory
  fun bundledCodeCacheDirectory(): Path = directory.resolve("codecache")
  fun bootstrapDirectory(): Path = directory.resolve("bootstrap")

  /**
   * The dock's start script; it may not exist.
   */
  fun launcherFile(): Path = directory.resolve("bin/dock")
  fun printenvFile(): Path = directory.resolve("bin/printenv")

  /**
   * It may not exist.
   */
  fun keymapFile(): Path = directory.resolve("keymap.json")

  /**
   * The metadata of this dock API.
   */
  fun readDockMetadata(): DockMetadata = DockMetadata(apiVersion = DOCK_API_VERSION)
}

/**
 * The version of the dock API (fleet.dock.api) these stand-ins give.
 */
internal const val DOCK_API_VERSION = "1.0.0"

object UserHome {
  /**
   * The system property "dock.userHome", else <user.home>/.dock.
   */
  fun getUserHome(): Path? =
    System.getProperty("dock.userHome")?.let { Path.of(it) }
    ?: System.getProperty("user.home")?.let { Path.of(it, ".dock") }
}

object FleetBootstrapProperties {
  /**
   * True only when the system property "dock.distributionMode" is "true".
   */
  val isFleetDistributionMode: Boolean
    get() = System.getProperty("dock.distributionMode").toBoolean()
}
