/*
 * Records the startup phases as telemetry spans when the dock exits, then runs the linked server
 * stage under OpenTelemetry reporting. Timestamps and spans captured earlier are held until invoke
 * adds the exit span.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.reporting.opentelemetry.SyntheticSpanInfo
import fleet.reporting.opentelemetry.withOpenTelemetry
import java.nio.file.Path

internal class ServerDockExit(
  private val beforeDockExitMs: Long,
  private val startupStatistics: DockStartupStatistics,
  private val setupDebugProbesSpan: SyntheticSpanInfo,
  private val setupLoggingSpan: SyntheticSpanInfo,
  private val runBlockingSpan: SyntheticSpanInfo,
  private val dockVersion: String,
  private val distributionLayout: FleetDistributionLayout,
  private val logsDirectoryPath: Path,
  private val args: Array<String>,
  private val apiModuleLayer: ModuleLayer,
) {
  suspend operator fun invoke(exit: DockExit) {
    // Spans from beforeDockExitMs to now, measuring time spent reaching this call; for example
    // 1000 and 1250 give 250 ms.
    val dockExitSpan = SyntheticSpanInfo("dockExit", beforeDockExitMs, System.currentTimeMillis())
    // Startup phases, in order, reported as synthetic spans to telemetry
    val spans = listOf(
      SyntheticSpanInfo("JVM Bootstrap", startupStatistics.jvmStartTimeMs(), startupStatistics.bootstrapStartTimeMs()),
      SyntheticSpanInfo("Fleet Bootstrap", startupStatistics.bootstrapStartTimeMs(), startupStatistics.bootstrapEndTimeMs()),
      setupDebugProbesSpan,
      setupLoggingSpan,
      runBlockingSpan,
      dockExitSpan)
    // Passes ServerDockLinked's invoke as a function reference, so withOpenTelemetry decides when
    // it runs; exit is forwarded unchanged.
    withOpenTelemetry("Fleet Server", dockVersion, spans, ServerDockLinked(
      distributionLayout,
      dockVersion,
      logsDirectoryPath,
      startupStatistics,
      args,
      apiModuleLayer,
      exit,
    )::invoke)
  }
}
