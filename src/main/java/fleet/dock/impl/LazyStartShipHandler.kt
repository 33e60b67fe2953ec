package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipProgressReporting
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.getShipAutoUpdateEnabledKey
import fleet.dock.connectors.getShipStartTimeNanos
import fleet.util.async.Handle
import fleet.util.async.HandleScope
import fleet.util.async.use
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.lazyStartShipHandler(
  reporting: ShipProgressReporting,
  shipId: ShipId,
  descriptor: ShipDescriptor,
  dockApiVersion: String,
  shipType: ShipType,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  shipLaunchers: SharedShipLaunchers,
  shipParams: ShipParams,
  additionalParams: Map<String, Any?>,
  cc: suspend CoroutineScope.(Ship) -> Unit,
) {
  // Launched is reported before any check runs, so it is sent even when a later check stops the
  // launch.
  reporting.report(ShipProgress.Launched)

  checkShipCompatibility(shipId, descriptor, dockApiVersion)

  checkShipDescriptorExpiration(shipId, shipType, descriptor)

  // With no auto-update element in the context, the default descriptor is resolved with
  // auto-update off.
  val autoUpdateEnabled = coroutineContext[getShipAutoUpdateEnabledKey()]?.value ?: false
  val defaultDescriptor = getDefaultShipDescriptor(localStorage, dockApiVersion, dockPaths, autoUpdateEnabled)

  // Verify the descriptor before starting the ship.
  verifyShipDescriptor(shipId, shipType, descriptor, defaultDescriptor = defaultDescriptor, reporting)

  // Record the ship start time in the context of the launch.
  val shipStartTimeNanosElement = DockContextElement(getShipStartTimeNanos(), System.nanoTime())


  // The start time is taken after all checks, so verification time is excluded, and the element is
  // visible only inside launchShip's context.
  withContext(shipStartTimeNanosElement) {
    launchShip(
      shipLaunchers,
      descriptor,
      shipType,
      shipParams,
      additionalParams,
      shipId,
      reporting,
      cc
    )
  }
}

/**
 * Starts the ship in a handle of handleScope: publish lists it, beforeLaunch runs first, and the
 * handle gives the ship once it is launched. The ship leaves runningShips when its handle ends,
 * unless another ship has taken its id since.
 */
internal fun lazyStartHandle(
  handleScope: HandleScope,
  shipScope: ShipScope,
  beforeLaunch: suspend CoroutineScope.() -> Unit,
  progress: MutableStateFlow<ShipProgress>,
  shipId: ShipId,
  descriptor: ShipDescriptor,
  dockApiVersion: String,
  shipType: ShipType,
  localStorage: LocalStorage,
  dockPaths: DockPaths,
  shipLaunchers: SharedShipLaunchers,
  shipParams: ShipParams,
  additionalParams: Map<String, Any?>,
  runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
  publish: () -> Unit,
): Handle<Ship> {
  publish()
  val shipInfo = runningShips.value[shipId]
  return handleScope.handle { provide ->
    try {
      // the ship runs with the ship scope in its context
      withContext(shipScope) {
        beforeLaunch()
        lazyStartShipHandler({ progress.value = it }, shipId, descriptor, dockApiVersion, shipType, localStorage, dockPaths,
                             shipLaunchers, shipParams, additionalParams) { ship -> provide(this, ship) }
      }
    }
    finally {
      runningShips.update { ships -> if (ships[shipId]?.handle === shipInfo?.handle) ships.remove(shipId) else ships }
    }
  }
}

/**
 * Launches the ship with the shared launcher of its descriptor; the ship runs in its own job,
 * which ends once cc returns.
 */
internal suspend fun launchShip(
  shipLaunchers: SharedShipLaunchers,
  descriptor: ShipDescriptor,
  shipType: ShipType,
  shipParams: ShipParams,
  additionalParams: Map<String, Any?>,
  shipId: ShipId,
  reporting: ShipProgressReporting,
  cc: suspend CoroutineScope.(Ship) -> Unit,
) {
  reporting.report(ShipProgress.Progress("Loading ship code..."))
  shipLaunchers.withShipLauncher(descriptor) { launcher ->
    Job(coroutineContext.job).use { shipJob ->
      cc(launcher.launch(CoroutineScope(coroutineContext + shipJob), shipId, shipType, shipParams, additionalParams))
    }
  }
}
