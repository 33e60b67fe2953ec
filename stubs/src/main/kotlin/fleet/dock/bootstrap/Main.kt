// Stand-in for the distribution's bootstrap (fleet.dock.bootstrap): the start of the program. It
// does the host's part only: lays out the distribution, takes the startup times, loads the Dock
// registered in META-INF/services/fleet.dock.bootstrap.Dock and hands it the command-line args.
package fleet.dock.bootstrap

import java.lang.management.ManagementFactory
import java.nio.file.Path
import java.util.ServiceLoader

private const val DOCK_VERSION = "1.0.0"

/**
 * The distribution directory is the system property "dock.distribution", else the folder "dist"
 * beside the jar (or classes folder) this class runs from.
 */
fun main(args: Array<String>) {
  val bootstrapStart = System.currentTimeMillis()
  val distribution = System.getProperty("dock.distribution")?.let { Path.of(it) }
                     ?: Path.of(Dock::class.java.protectionDomain.codeSource.location.toURI()).resolveSibling("dist")
  val layout = FleetDistributionLayout(distribution.toAbsolutePath())
  val dock = ServiceLoader.load(Dock::class.java).first()
  val statistics = DockStartupStatistics(ManagementFactory.getRuntimeMXBean().startTime, bootstrapStart, System.currentTimeMillis())
  dock.main(ModuleLayer.boot(), DOCK_VERSION, layout, statistics, DockModuleLayersStorage(), args)
}
