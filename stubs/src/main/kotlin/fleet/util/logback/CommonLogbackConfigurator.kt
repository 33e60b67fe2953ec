// Stand-in for the platform logback setup (fleet.util.logback): writes the dock log file in the
// logs directory.
package fleet.util.logback

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.IThrowableProxy
import ch.qos.logback.core.Appender
import ch.qos.logback.core.FileAppender
import fleet.util.ThrowableHolder
import fleet.util.logging.FleetLogConfiguration
import java.nio.file.Path

open class CommonLogbackConfigurator(configsPath: Path, protected val logsPath: Path) {
  open fun configureAppenders(loggerContext: LoggerContext): Collection<FleetLogAppender> {
    val encoder = PatternLayoutEncoder().apply {
      context = loggerContext
      pattern = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger %X - %msg%n"
      start()
    }
    val file = FileAppender<ILoggingEvent>().apply {
      context = loggerContext
      name = "DockLogFile"
      file = logsPath.resolve("dock.log").toString()
      this.encoder = encoder
      start()
    }
    return listOf(FleetLogAppender.Constant(file, FleetLogConfiguration.Level.INFO))
  }
}

sealed class FleetLogAppender {
  abstract val appender: Appender<ILoggingEvent>
  abstract val level: FleetLogConfiguration.Level

  class Constant(override val appender: Appender<ILoggingEvent>, override val level: FleetLogConfiguration.Level) : FleetLogAppender()
}

fun IThrowableProxy.asThrowableHolder(): ThrowableHolder =
  ThrowableHolder(className, message, stackTraceElementProxyArray.map { it.steAsString }, cause?.asThrowableHolder())
