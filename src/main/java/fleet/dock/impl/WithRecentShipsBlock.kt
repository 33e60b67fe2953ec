/*
 * Binds a suspending body to a RecentShipsView; run invokes the body with the caller's scope and
 * that view.
 */
package fleet.dock.impl

import fleet.dock.api.RecentShips
import kotlinx.coroutines.CoroutineScope

internal class WithRecentShipsBlock internal constructor(
  private val body: suspend (CoroutineScope, RecentShips) -> Unit,
  private val  recentShips: RecentShipsView,
  ) {
  internal suspend fun run(scope: CoroutineScope) {
    body(scope, recentShips)
  }
}
