/*
 * Holds one logger shared through the `SharedFusState` object.
 */
package fleet.dock.impl

import fleet.util.logging.KLoggers

internal object SharedFusState {
  val logger = KLoggers.logger(SharedFusState::class)
}
