// Stand-in for the telemetry library (fleet.reporting.opentelemetry): there is no telemetry
// server, so the spans are only logged at debug level and the body runs.
package fleet.reporting.opentelemetry

import fleet.util.logging.KLoggers

data class SyntheticSpanInfo(val name: String, val startMs: Long, val endMs: Long)

private val logger = KLoggers.logger("fleet.reporting.opentelemetry")

suspend fun withOpenTelemetry(serviceName: String, version: String, spans: List<SyntheticSpanInfo>, body: suspend () -> Unit) {
  for (span in spans) {
    logger.debug { "$serviceName $version: span [${span.name}] took ${span.endMs - span.startMs} ms" }
  }
  body()
}
