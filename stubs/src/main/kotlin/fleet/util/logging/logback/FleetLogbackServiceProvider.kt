// Stand-in for the platform logging library (fleet.util.logging.logback): applies a
// CommonLogbackConfigurator to the logback context that SLF4J writes to.
package fleet.util.logging.logback

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.filter.ThresholdFilter
import fleet.util.logback.CommonLogbackConfigurator
import org.slf4j.LoggerFactory

class FleetLogbackServiceProvider(private val configurator: CommonLogbackConfigurator) {
  fun initialize() {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    loggerContext.reset()
    val appenders = configurator.configureAppenders(loggerContext)
    val root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME)
    // The root lets through what the most verbose appender takes; each appender filters the rest.
    root.level = Level.toLevel(appenders.minOf { it.level }.name)
    for (appender in appenders) {
      appender.appender.addFilter(ThresholdFilter().apply {
        setLevel(appender.level.name)
        context = loggerContext
        start()
      })
      root.addAppender(appender.appender)
    }
  }
}
