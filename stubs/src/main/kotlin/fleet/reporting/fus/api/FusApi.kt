// Stand-in for the usage statistics API (fleet.reporting.fus.api): there is no statistics server,
// so events are written to the dock's log.
package fleet.reporting.fus.api

import fleet.util.logging.KLoggers

class FusApi(val eventLogger: FusEventLogger)

class FusEventId(val groupId: String, val eventId: String)

class FusEventLogger(val recorderId: String) {
  fun log(event: FusEventId, extraData: Map<String, Any?>?, data: List<Any?>) {
    logger.info { "[$recorderId] ${event.groupId}.${event.eventId} $data" + (extraData?.let { " $it" } ?: "") }
  }

  private companion object {
    val logger = KLoggers.logger("fleet.reporting.fus")
  }
}
