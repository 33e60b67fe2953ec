/*
 * Runs a caller's body inside a ship scope and builds ships that start lazily. invoke opens a
 * handle scope, launches a ship scope tied to the shared running-ships map, and runs the body with
 * that scope as its coroutine context. createLazyShip wraps startup in a lazy async and, once
 * startup reaches its callback, records the ship's info in the same shared map.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.tracing.span
import fleet.util.async.HandleScope
import fleet.util.async.handleScope
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal object WithShipScopeBody {

  @Suppress("SpellCheckingInspection", "UNCHECKED_CAST")
  suspend operator fun invoke(
    runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
    dockApiVersion: String,
    localStorage: LocalStorage,
    dockPaths: DockPaths,
    shipLaunchers: SharedShipLaunchers,
    body: suspend CoroutineScope.(ShipScope) -> Unit,
  ) = handleScope {
    // The ship scope is also a coroutine context element, so the body runs inside it
    val shipScope = launchShipScope(runningShips, this, dockApiVersion, localStorage, dockPaths, shipLaunchers)
    withContext(
      shipScope,
      block = { body(shipScope) }
    )
  }


  internal fun createLazyShip(
    scope: CoroutineScope,
    handleScope: HandleScope,
    dockApiVersion: String,
    localStorage: LocalStorage,
    dockPaths: DockPaths,
    shipLaunchers: SharedShipLaunchers,
    runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
    shipDescriptor: ShipDescriptor,
    shipType: ShipType,
    shipParams: ShipParams,
    additionalParams: Map<String, Any?>,
    shipId: ShipId,
    shipScope: ShipScope,
    beforeLaunch: suspend CoroutineScope.() -> Unit,
  ): LazyShip {
    return span("lazyStartShip") {
      // lateinit because the registration callback captures this before it is assigned below; this
      // relies on the lazy coroutine not reaching the callback before that assignment.
      lateinit var runningShipInfo: RunningShipInfo
      // Starts at PreLaunch; lazyStartHandle gets the mutable flow to advance it, while the handle
      // only sees a read-only view.
      val progress = MutableStateFlow<ShipProgress>(ShipProgress.PreLaunch)
      // The ship is started only when the handle is first awaited
      val lazyHandle = scope.async(start = CoroutineStart.LAZY) {
        lazyStartHandle(
          handleScope, shipScope, beforeLaunch, progress, shipId, shipDescriptor, dockApiVersion,
          shipType, localStorage, dockPaths, shipLaunchers, shipParams, additionalParams, runningShips
        ) {
          // update retries on concurrent changes, and put replaces any earlier entry under the
          // same shipId.
          runningShips.update { ships -> ships.put(shipId, runningShipInfo) }
        }
      }
      val handle = shipHandle(scope, lazyHandle, progress.asStateFlow())
      runningShipInfo = RunningShipInfo(shipType, shipParams, additionalParams, shipDescriptor, handle, emptyMap())
      // Pairs the still-unstarted deferred with the ship's info.
      LazyShip(lazyHandle, runningShipInfo)
    }
  }

}
