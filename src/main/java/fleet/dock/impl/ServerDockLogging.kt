/*
 * Logs the dock's startup banner through the KLogger it is given, then starts the next startup
 * stage as a blocking coroutine run. When invoked, it closes a setupLogging span and writes the
 * version, command-line arguments and Java runtime details at info level. It then passes its
 * stored startup state, plus that span, to ServerDockRunBlocking through sudoRunBlocking.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.util.async.logExceptions
import fleet.util.logging.KLogger
import kotlinx.coroutines.Dispatchers
import java.nio.file.Path

/**
 * Used as a (KLogger) -> Unit. beforeLoggingSetupMs is compared with System.currentTimeMillis, so
 * both ends of the setupLogging span use the same wall clock.
 */
internal class ServerDockLogging(private val beforeLoggingSetupMs: Long,
                                 private val dockVersion: String,
                                 private val args: Array<String>,
                                 private val logsDirectoryPath: Path,
                                 private val debugProbes: FleetDebugProbes?,
                                 private val startupStatistics: DockStartupStatistics,
                                 private val setupDebugProbesSpan: SyntheticSpanInfo,
                                 private val distributionLayout: FleetDistributionLayout,
                                 private val apiModuleLayer: ModuleLayer) : (KLogger) -> Unit {
  override fun invoke(logger: KLogger) {
    // The span ends when the logger is handed in, so it covers logging setup; for example, a start
    // of 1000 and an invoke at 1040 give a 40 ms span.
    val setupLoggingSpan = SyntheticSpanInfo(name = "setupLogging", startMs = beforeLoggingSetupMs, endMs = System.currentTimeMillis())
    if (logger.isInfoEnabled) {
      logger.info("🚀🚀🚀 Fleet $dockVersion take off 🚀🚀🚀")
    }
    if (logger.isInfoEnabled) {
      logger.info("Starting server Launcher with command line arguments: ${args.joinToString(prefix = "[", postfix = "]")}")
    }
    if (logger.isInfoEnabled) {
      // The version falls back from java.runtime.version to java.version, and then to "unknown"
      // when both properties are missing.
      logger.info("Java Runtime: ${System.getProperty("java.vendor")} ${System.getProperty("java.runtime.version", System.getProperty("java.version", "unknown"))} (pid: ${ProcessHandle.current().pid()})")
    }
    // This timestamp is taken just before sudoRunBlocking, so ServerDockRunBlocking can measure
    // how long entering the blocking run takes.
    val now = System.currentTimeMillis()
    // The context combines Dispatchers.Default with logExceptions, built from this same logger.
    sudoRunBlocking(Dispatchers.Default + logExceptions { logger },
                    ServerDockRunBlocking(now,
                                          logsDirectoryPath,
                                          debugProbes,
                                          startupStatistics,
                                          setupDebugProbesSpan,
                                          setupLoggingSpan,
                                          dockVersion,
                                          distributionLayout,
                                          args,
                                          apiModuleLayer))
  }
}
