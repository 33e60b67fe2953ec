// Stand-in for the platform tracing library (fleet.tracing): runs the block and logs its duration
// at debug level.
package fleet.tracing

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

@PublishedApi
internal val tracingLogger: KLogger = KLoggers.logger("fleet.tracing")

inline fun <T> span(name: String, body: () -> T): T {
  val start = System.nanoTime()
  try {
    return body()
  }
  finally {
    tracingLogger.debug { "span [$name] took ${(System.nanoTime() - start) / 1_000_000} ms" }
  }
}

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T =
  span(name) { coroutineScope(body) }
