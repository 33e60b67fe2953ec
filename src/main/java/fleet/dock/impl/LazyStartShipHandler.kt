package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipProgressReporting
import fleet.dock.api.ShipType
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.dock.connectors.getShipAutoUpdateEnabledKey
import fleet.dock.connectors.getShipStartTimeNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.lazyStartShipHandler(
  reporting: ShipProgressReporting,
  shipId: ShipId,
  descriptor: ShipDescriptor,
  dockApiVersion: String,
  shipType: ShipType<*>,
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
  val autoUpdateEnabled = coroutineContext[getShipAutoUpdateEnabledKey()]?.let { it.value as Boolean } ?: false
  val defaultDescriptor = getDefaultShipDescriptor(localStorage, dockApiVersion, dockPaths, autoUpdateEnabled)

  // Verify the descriptor before starting the ship.
  verifyShipDescriptor(shipId, shipType, descriptor, defaultDescriptor = defaultDescriptor, reporting)

  // Record the ship start time in the context of the launch.
  val shipStartTimeoutNanosEl = DockContextElement(getShipStartTimeNanos(), System.nanoTime())


  // The start time is taken after all checks, so verification time is excluded, and the element is
  // visible only inside launchShip's context.
  withContext(shipStartTimeoutNanosEl) {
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
