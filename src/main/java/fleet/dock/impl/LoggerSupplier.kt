/*
 * Adapts one fixed logger into a function that returns that same instance on each call.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger

internal class LoggerSupplier(private val logger: KLogger) : () -> KLogger {
    override fun invoke(): KLogger = logger
}
