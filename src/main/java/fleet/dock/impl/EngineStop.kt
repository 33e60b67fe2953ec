/*
 * Stops the given Ktor engine when invoked, allowing 200 ms grace and a 300 ms timeout.
 */
package fleet.dock.impl

import io.ktor.server.engine.ApplicationEngine

internal class EngineStop(private val engine: ApplicationEngine) : () -> Unit {
  override fun invoke() {
    engine.stop(gracePeriodMillis = 200, timeoutMillis = 300)
  }
}
