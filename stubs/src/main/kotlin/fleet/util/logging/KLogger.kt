// Stand-in for the platform logging library (fleet.util.logging): a thin wrapper over an SLF4J
// logger, so every message goes through SLF4J to logback.
package fleet.util.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isTraceEnabled: Boolean get() = logger.isTraceEnabled
  val isInfoEnabled: Boolean get() = logger.isInfoEnabled
  val isErrorEnabled: Boolean get() = logger.isErrorEnabled

  fun trace(message: String) = logger.trace(message)
  fun trace(message: () -> Any?) { if (logger.isTraceEnabled) logger.trace(message().toString()) }

  fun debug(message: () -> Any?) { if (logger.isDebugEnabled) logger.debug(message().toString()) }

  fun info(message: String) = logger.info(message)
  fun info(message: () -> Any?) { if (logger.isInfoEnabled) logger.info(message().toString()) }

  fun warn(message: String) = logger.warn(message)
  fun warn(message: () -> Any?) { if (logger.isWarnEnabled) logger.warn(message().toString()) }
  fun warn(t: Throwable, message: () -> Any?) { if (logger.isWarnEnabled) logger.warn(message().toString(), t) }

  fun error(message: String) = logger.error(message)
  fun error(t: Throwable, message: String) = logger.error(message, t)
  fun error(t: Throwable, message: () -> Any?) { if (logger.isErrorEnabled) logger.error(message().toString(), t) }
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = logger(owner.java.name)
  fun logger(name: String): KLogger = KLogger(LoggerFactory.getLogger(name))
}

// The lambda's class is compiled into the calling file's class, so its name up to the first '$'
// names that file.
fun loggerNameFromSource(source: () -> Unit): String = source.javaClass.name.substringBefore('$')
