/*
 * Builds the startup chain as callable objects. `serverMainBlock` copies the arguments and returns
 * `ServerDockMain`. When given the debug probes, `ServerDockMain` records the probe-setup span and
 * resolves the log and config directories under the user home. It then packs everything into
 * `DockLaunchParams` and passes `ServerDockBody` to `withLogging`. `ServerDockBody` unpacks those
 * params into `ServerDockLogging` and invokes it with the logger it receives. The logs path has to
 * be resolved first because `withLogging` needs it, and the params are built once and carried
 * unchanged through each step.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.bootstrap.UserHome
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.util.logging.KLogger
import java.nio.file.Path

private class ServerDockMain(private val beforeDebugProbesSetupMs: Long,
                             private val dockVersion: String,
                             private val args: Array<String>,
                             private val startupStatistics: DockStartupStatistics,
                             private val distributionLayout: FleetDistributionLayout,
                             private val apiModuleLayer: ModuleLayer) : (FleetDebugProbes?) -> Unit {


  override fun invoke(debugProbes: FleetDebugProbes?) {
    // The span runs from entry into `main` to the moment this callback starts. For example, times
    // of 1000 and 1250 give a 250 ms span covering probe setup.
    val spanInfo = SyntheticSpanInfo("setupDebugProbes", beforeDebugProbesSetupMs, System.currentTimeMillis())
    // The `!!` throws `NullPointerException` if `getUserHome` returns null, which stops startup
    // before any logging exists.
    val userHome = UserHome.getUserHome()!!
    val logsDirectory = getLogsDirectoryPath(userHome)
    val configDirectory = getConfigDirectoryPath(userHome)
    // The launch start time is a fresh timestamp read after the directories are resolved.
    // `apiModuleLayer` is passed positionally as the last argument.
    val dockLaunchParams = DockLaunchParams(startTimeInMs = System.currentTimeMillis(),
                                            dockVersion = this@ServerDockMain.dockVersion,
                                            args = args,
                                            logsDirectory = logsDirectory,
                                            debugProbes = debugProbes,
                                            startupStatistics = startupStatistics,
                                            spanInfo = spanInfo,
                                            distributionLayout = distributionLayout,
                                            apiModuleLayer)
    withLogging(configsPath = configDirectory, logsPath = logsDirectory, body = ServerDockBody(dockLaunchParams))

  }

}

internal fun serverMainBlock(beforeDebugProbesSetupMs: Long,
                             dockVersion: String,
                             args: Array<out String>,
                             startupStatistics: DockStartupStatistics,
                             distributionLayout: FleetDistributionLayout,
                             apiModuleLayer: ModuleLayer): (FleetDebugProbes?) -> Unit =
  ServerDockMain(beforeDebugProbesSetupMs, dockVersion, arrayOf(*args), startupStatistics, distributionLayout, apiModuleLayer)

/**
 * Read-only bundle of launch inputs. `ServerDockBody` passes its fields to `ServerDockLogging` in
 * this same order.
 */
internal class DockLaunchParams(val startTimeInMs: Long,
                                val dockVersion: String,
                                val args: Array<String>,
                                val logsDirectory: Path,
                                val debugProbes: FleetDebugProbes?,
                                val startupStatistics: DockStartupStatistics,
                                val spanInfo: SyntheticSpanInfo,
                                val distributionLayout: FleetDistributionLayout,
                                val apiModuleLayer: ModuleLayer)

/**
 * The logging callback: the dock body runs once the logger is ready.
 */
private class ServerDockBody(private val params: DockLaunchParams) : (KLogger) -> Unit {
  override fun invoke(logger: KLogger) {
    with(params) {
      ServerDockLogging(startTimeInMs, dockVersion, args, logsDirectory, debugProbes, startupStatistics, spanInfo, distributionLayout,
                        apiModuleLayer)(logger)
    }
  }
}

// The dock's directories under the user home.
internal fun getLogsDirectoryPath(userHome: Path): Path = userHome.resolve("logs")

internal fun getConfigDirectoryPath(userHome: Path): Path = userHome.resolve("config")

internal fun getCachesDirectoryPath(userHome: Path): Path = userHome.resolve("caches")
