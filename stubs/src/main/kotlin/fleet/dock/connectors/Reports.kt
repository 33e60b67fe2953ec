// Stand-in for the dock connectors (fleet.dock.connectors): the dock's usage statistics events.
package fleet.dock.connectors

import fleet.reporting.fus.api.FusEventId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

object LifecycleReports {
  enum class AppType { Server }

  /**
   * Data: the app type and the milliseconds from the JVM start until the app opened.
   */
  val appOpenedEvent = FusEventId("dock.lifecycle", "app.opened")

  /**
   * Data: the session length in milliseconds.
   */
  val appClosedEvent = FusEventId("dock.lifecycle", "app.closed")

  /**
   * Runs body, then hands [report] the milliseconds it ran (also when it failed or was cancelled).
   */
  suspend fun timeMeasured(body: suspend CoroutineScope.() -> Unit, report: (Long) -> Unit) {
    val start = System.currentTimeMillis()
    try {
      coroutineScope(body)
    }
    finally {
      report(System.currentTimeMillis() - start)
    }
  }
}

object IdMapReports {
  /**
   * Data: the dock's machine id for the main recorder and for the id map recorder.
   */
  val report = FusEventId("dock.id.map", "report")
}
