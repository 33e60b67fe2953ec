/*
 * Installs logback logging from the config and log paths, then runs body with a dock logger,
 * logging any startup failure before rethrowing it.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.Dock
import fleet.util.logging.FleetSlf4jServiceProvider
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.logback.FleetLogbackServiceProvider

import java.nio.file.Path

fun withLogging(configsPath: Path, logsPath: Path, body: (KLogger) -> Unit) {
  FleetSlf4jServiceProvider.setDelegate(FleetLogbackServiceProvider(FleetDockLogbackConfigurator(configsPath, logsPath)))
  val logger = KLoggers.logger(Dock::class)
  runCatching {
    body(logger)
  }.onFailure { ex ->
    logger.error(ex, "Fleet failed to start")
    // Rethrowing lets the caller still see the startup failure; on success, getOrThrow just
    // returns Unit.
    throw ex
  }.getOrThrow()
}
