/*
 * Declares a package-wide logger, created on first use and named from this source.
 */
package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource

internal val logger: KLogger by lazy { KLoggers.logger(loggerNameFromSource {}) }
