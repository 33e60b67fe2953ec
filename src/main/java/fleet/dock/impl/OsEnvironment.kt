/*
 * Holds a module-internal logger keyed to the OsEnvironment class.
 */
package fleet.dock.impl

import fleet.util.logging.KLoggers

internal object OsEnvironment {
  val logger = KLoggers.logger(OsEnvironment::class)
}
