/*
 * Runs the dock server's main phase inside a blocking coroutine and defines what happens at exit.
 * ServerDockRunBlocking records a runBlocking span and marks the dock start time. It then calls
 * withDockExit with a shutdown timeout, the logs directory and the debug probes. The body built by
 * shutdownBlock receives a DockExit and forwards it to a new ServerDockExit, along with every
 * startup span and setting collected so far.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/**
 * Implemented as a suspend CoroutineScope.() -> Unit, so the receiver scope arrives as the invoke
 * parameter. apiModuleLayer is nullable in this type, and the exit body dereferences it with !!.
 */
internal class ServerDockRunBlocking(private val beforeRunBlockingMs: Long,
                                     private val logsDirectoryPath: Path,
                                     private val debugProbes: FleetDebugProbes?,
                                     private val startupStatistics: DockStartupStatistics,
                                     private val setupDebugProbesSpan: SyntheticSpanInfo,
                                     private val setupLoggingSpan: SyntheticSpanInfo,
                                     private val dockVersion: String,
                                     private val distributionLayout: FleetDistributionLayout,
                                     private val args: Array<String>,
                                     private val apiModuleLayer: ModuleLayer?) : suspend CoroutineScope.() -> Unit {
  /**
   * The scope parameter is the receiver of the function type and is not used directly in this
   * body.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // The span ends when this body begins, measuring the gap since ServerDockLogging took its
    // timestamp; for example, 2000 there and 2005 here give a 5 ms span.
    val runBlockingSpan = SyntheticSpanInfo(name = "runBlocking", startMs = beforeRunBlockingMs, endMs = System.currentTimeMillis())
    // Read after the span is built, so dockStart marks the start of the dock's own work rather
    // than the start of the blocking run.
    val now = System.currentTimeMillis()

    // The timeout, logsDirectoryPath and debugProbes go to withDockExit itself, while the same
    // logsDirectoryPath is also captured in the exit body.
    withDockExit(name = "Dock server shutdown",
                 timeout = SHUTDOWN_TIMEOUT_MS,
                 logsDirectoryPath = logsDirectoryPath,
                 debugProbes = debugProbes,
                 body = shutdownBlock(
                   dockStart = now,
                   startupStatistics = startupStatistics,
                   setupDebugProbesSpan = setupDebugProbesSpan,
                   setupLoggingSpan = setupLoggingSpan,
                   runBlockingSpan = runBlockingSpan,
                   dockVersion = dockVersion,
                   distributionLayout = distributionLayout,
                   logsDirectoryPath = logsDirectoryPath,
                   args = args,
                   apiModuleLayer = apiModuleLayer
                 ))
  }
}

/**
 * The exit body is built lazily: nothing is constructed until a DockExit is passed in. On each
 * call a fresh ServerDockExit is created and invoked with that exit, and a null apiModuleLayer
 * throws NullPointerException at that point.
 */
private fun shutdownBlock(dockStart: Long,
                          startupStatistics: DockStartupStatistics,
                          setupDebugProbesSpan: SyntheticSpanInfo,
                          setupLoggingSpan: SyntheticSpanInfo,
                          runBlockingSpan: SyntheticSpanInfo,
                          dockVersion: String,
                          distributionLayout: FleetDistributionLayout,
                          logsDirectoryPath: Path,
                          args: Array<String>,
                          apiModuleLayer: ModuleLayer?): suspend CoroutineScope.(DockExit) -> Unit = { exit ->
  ServerDockExit(dockStart, startupStatistics, setupDebugProbesSpan, setupLoggingSpan, runBlockingSpan, dockVersion, distributionLayout,
                 logsDirectoryPath, args, apiModuleLayer!!)(exit)
}
