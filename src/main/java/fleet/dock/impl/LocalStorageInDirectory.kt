package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.util.logging.KLoggers

private object LocalStorageInDirectory {
  /**
   * Logs under the LocalStorage category, not under this object's own name.
   */
  val logger = KLoggers.logger(LocalStorage::class)
}
