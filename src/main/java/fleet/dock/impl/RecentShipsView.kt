/*
 * Keeps the recent-ships map in a mutable state flow, exposes it read-only as RecentShips, and
 * applies per-ship changes through a compare-and-set loop that checks the running-ships flow
 * before dropping an entry.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecentShipsView internal constructor(
  private val recentShipsFlow: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>,
  private val runningShips: StateFlow<Map<ShipId, RunningShipInfo>>
) : RecentShips {
  override val state: StateFlow<Map<ShipId, RecentShipInfo>>
    get() = recentShipsFlow.asStateFlow()

  fun update(shipId: ShipId, mutation: (RecentShipInfo) -> RecentShipInfo?) {
    // Retry until the map is swapped atomically; a null result removes the ship unless it is still running.
    while (true) {
      val oldShips = recentShipsFlow.value
      // The ship must already be in the map, or !! throws NullPointerException; mutation runs
      // again after each failed swap.
      val newShipInfo: RecentShipInfo? = mutation(oldShips[shipId]!!)
      val newShips = if (newShipInfo != null) {
        oldShips.put(shipId, newShipInfo)
      }
      else if (shipId in oldShips && shipId !in runningShips.value) {
        oldShips.remove(shipId)
      }
      else {
        // A still-running ship keeps its old entry even when mutation returns null.
        oldShips
      }
      if (recentShipsFlow.compareAndSet(oldShips, newShips)) {
        return
      }
    }
  }

}
