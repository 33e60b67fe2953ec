/*
 * Adds to the base Logback setup an ERROR-level appender that turns logged exceptions into
 * notifications in the ships of the workspace they were logged for. configureAppenders wraps the
 * shared companion appender in an AsyncAppender, starts both and returns the wrapper with the base
 * appenders. Nothing is sent until a ShipScope is stored in the companion's AtomicReference.
 */
package fleet.dock.impl

import ch.qos.logback.classic.AsyncAppender
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.UnsynchronizedAppenderBase
import fleet.dock.api.ShipScope
import fleet.dock.connectors.findShips
import fleet.util.LogErrorHolder
import fleet.util.UID
import fleet.util.logback.CommonLogbackConfigurator
import fleet.util.logback.FleetLogAppender
import fleet.util.logback.asThrowableHolder
import fleet.util.logging.FleetLogConfiguration
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FleetDockLogbackConfigurator(configsPath: Path, logsPath: Path) : CommonLogbackConfigurator(configsPath, logsPath) {
  override fun configureAppenders(loggerContext: LoggerContext): Collection<FleetLogAppender> {
    val appenders = super.configureAppenders(loggerContext)

    val notificationsAppender = AsyncAppender().apply {
      this.name = "WorkspaceNotificationAppenderDelegate"
      this.context = loggerContext
      addAppender(appender)
    }.also {
      // The shared delegate gets the context and is started before the async wrapper starts, so
      // forwarded events do not reach a stopped appender.
      appender.context = loggerContext
      appender.start()
      it.start()
    }

    return appenders + FleetLogAppender.Constant(notificationsAppender, FleetLogConfiguration.Level.ERROR)
  }

  companion object {
    private val appender = object : UnsynchronizedAppenderBase<ILoggingEvent>() {
      init {
        this.name = "WorkspaceNotificationAppender"
      }

      override fun append(eventObject: ILoggingEvent) {
        // Lower levels return here, so a WARN event is ignored even when it carries a
        // workspaceUID.
        if (!eventObject.level.isGreaterOrEqual(Level.ERROR)) {
          return
        }

        // Events with no workspaceUID MDC entry, or logged while shipScope is still null, produce
        // no notification.
        val workspaceUID = findWorkspaceUid(eventObject) ?: return
        val shipScope = shipScope.get() ?: return

        val shipInfos = shipScope.findShips(workspaceUID)
        shipInfos.values.forEach { shipInfo ->
          val throwableHolder = eventObject.throwableProxy?.asThrowableHolder() ?: return@forEach
          val logError = LogErrorHolder(
            message = eventObject.message,
            throwable = throwableHolder
          )

          // When shipIfCompleted returns null that ship is skipped; otherwise the error goes as a
          // JSON string under the "error" key.
          shipInfo.handle.shipIfCompleted()?.perform(method = "showNotification", args = mapOf("error" to Json.encodeToString(logError)))
        }
      }

      private fun findWorkspaceUid(event: ILoggingEvent): UID? {
        val mdcPropertyMap = event.mdcPropertyMap
        val stringUID = mdcPropertyMap["workspaceUID"] ?: return null
        return UID.fromString(stringUID)
      }
    }

    /**
     * Starts as null; until a ShipScope is stored here, append drops every event.
     */
    val shipScope = AtomicReference<ShipScope>(null)
  }
}
