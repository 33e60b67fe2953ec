package fleet.dock.impl

import fleet.util.logging.KLoggers

/**
 * Holds only a logger named after this object.
 */
private object ShipCodeLoading {
  val logger = KLoggers.logger(ShipCodeLoading::class)
}
