/*
 * Holds a logger keyed to FusLog, usable only within this file.
 */
package fleet.dock.impl

import fleet.util.logging.KLoggers

private object FusLog {
  val logger = KLoggers.logger(FusLog::class)
}
