package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import kotlinx.coroutines.CoroutineScope

interface FleetProtocolHandler {
  fun accepts(url: String): Boolean

  /**
   * Every dependency is passed per call; emptyArgsFallback defaults to null, so callers may omit
   * it.
   */
  suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClient: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
    emptyArgsFallback: (suspend CoroutineScope.() -> Unit)? = null,
  )
}
