// Stand-in for the dock connectors (fleet.dock.connectors.fus): the statistics kinds and the
// context keys that gate reporting.
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextElement
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEventId
import fleet.reporting.fus.api.FusEventLogger
import fleet.reporting.fus.impl.logDirect
import kotlinx.coroutines.flow.MutableStateFlow

enum class FusApiKind(val recorderId: String) {
  Main("DOCK"),
  Map("DOCK_MAP");

  /**
   * The kind's FusApi in the coroutine context.
   */
  val contextKey = DockContextElement.Key<FusApi>("fusApi.$name")
}

/**
 * The recorder of the machine id map.
 */
const val JBFusRecorderId = "DOCK_ID_MAP"

/**
 * Logs the dock's event with its data.
 */
fun FusEventId.logDock(eventLogger: FusEventLogger, extraData: Map<String, Any?>?, vararg data: Any?) {
  logDirect(eventLogger, extraData, *data)
}

/**
 * Whether reporting is allowed, for the AI features and for the main statistics.
 */
val aiFusAllowedStateFlow = DockContextElement.Key<MutableStateFlow<Boolean>>("aiFusAllowedStateFlow")
val mainFusAllowedStateFlow = DockContextElement.Key<MutableStateFlow<Boolean>>("mainFusAllowedStateFlow")

/**
 * The reporting restriction in force.
 */
val reportingEnabled = DockContextElement.Key<Boolean>("reportingEnabled")
