package fleet.dock.impl

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object Exclusivity {
  /**
   * One shared logger, named after this object's class.
   */
  val log : KLogger = KLoggers.logger(Exclusivity::class)
}
