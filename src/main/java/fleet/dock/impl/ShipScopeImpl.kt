/*
 * Keeps a shared, observable map of running ships keyed by id, and launches or restarts ships into
 * it. A launch builds a lazy ship, records its info in the map and starts it. A restart replaces
 * an existing entry with a new lazy ship built from the old entry's settings, and starts it only
 * after the map update has committed.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.tracing.span
import fleet.util.async.HandleScope
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Every launch and restart reuses the handle scope, storage, paths and launchers passed here.
 */
public class ShipScopeImpl(
    private val runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
    private val handleScope: HandleScope,
    private val dockApiVersion: String,
    private val localStorage: LocalStorage,
    private val dockPaths: DockPaths,
    private val shipLaunchers: SharedShipLaunchers,
) : ShipScope {

    /**
     * Readers get a read-only view of the same flow that launches and restarts write to.
     */
    override val ships: StateFlow<Map<ShipId, RunningShipInfo>> =
        runningShips

    override fun launchShip(
        descriptor: ShipDescriptor,
        shipType: ShipType,
        shipParams: ShipParams,
        transientShipParams: Map<String, Any?>,
        shipId: ShipId,
    ): ShipHandle {
        return span("launchShip") {
            // The lambda runs at once inside the span. It creates the ship, puts it into the map
            // under shipId, replacing any earlier entry with that id, and starts it; the ship's
            // handle is what launchShip returns.
            launchShipLambda(
                runningShips,
                shipId,
                handleScope,
                descriptor,
                shipType,
                shipParams,
                transientShipParams,
                this,
                dockApiVersion,
                localStorage,
                dockPaths,
                shipLaunchers,
            ).invoke()
        }
    }

    override fun restartShip(
        shipId: ShipId,
        descriptor: ShipDescriptor?,
    ): ShipHandle? {
        // Under contention updateAndGet may run its lambda several times, so this holds the ship
        // from the latest attempt; older ones are cancelled and only the committed one is started.
        var lazyShip: LazyShip? = null
        return runningShips.updateAndGet { ships ->
            // a ship created by an earlier, lost update attempt is discarded
            lazyShip?.cancel()
            lazyShip = null
            val currentInfo = ships[shipId]
            // With no entry for shipId the map is returned unchanged and lazyShip stays null, so
            // nothing starts and the method returns null.
            if (currentInfo == null) {
                ships
            } else {
                // A null descriptor keeps the bundle the ship already has, while type and both
                // kinds of params always come from the current entry.
                val shipBundleDescriptor = if (descriptor == null){
                    currentInfo.shipBundleDescriptor
                }else{
                    descriptor
                }
                val ship = WithShipScopeBody.createLazyShip(
                    scope = handleScope,
                    shipScope = this,
                    shipId = shipId,
                    shipDescriptor = shipBundleDescriptor,
                    shipType = currentInfo.shipType,
                    shipParams = currentInfo.shipParams,
                    additionalParams = currentInfo.transientShipParameters,
                    handleScope = handleScope,
                    dockApiVersion = dockApiVersion,
                    localStorage = localStorage,
                    shipLaunchers = shipLaunchers,
                    runningShips = runningShips,
                    dockPaths = dockPaths,
                ) {
                    // This block, handed to createLazyShip, terminates the handle of the ship
                    // being replaced.
                    currentInfo.handle.terminate()
                }.also {
                    lazyShip = it
                }
                // The new info overwrites the old entry under the same id.
                ships.put(shipId, ship.shipInfo)
            }
        }.let {
            val shipInfo = it[shipId]
            // This runs only after the update has committed, so a ship from a discarded attempt
            // never starts.
            lazyShip?.ensureStarted()
            shipInfo?.handle
        }
    }
}

/**
 * Only wraps the constructor; the caller owns runningShips and decides which scopes share it.
 */
internal fun launchShipScope(
    runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
    handleScope: HandleScope,
    dockApiVersion: String,
    localStorage: LocalStorage,
    dockPaths: DockPaths,
    shipLaunchers: SharedShipLaunchers,
): ShipScope = ShipScopeImpl(runningShips, handleScope, dockApiVersion, localStorage, dockPaths, shipLaunchers)

// The ship is listed at once and started right away, with nothing to run before its launch.
internal fun launchShipLambda(
    runningShips: MutableStateFlow<PersistentMap<ShipId, RunningShipInfo>>,
    shipId: ShipId,
    handleScope: HandleScope,
    descriptor: ShipDescriptor,
    shipType: ShipType,
    shipParams: ShipParams,
    transientShipParams: Map<String, Any?>,
    shipScope: ShipScope,
    dockApiVersion: String,
    localStorage: LocalStorage,
    dockPaths: DockPaths,
    shipLaunchers: SharedShipLaunchers,
): () -> ShipHandle = {
    val lazyShip = WithShipScopeBody.createLazyShip(
        handleScope, handleScope, dockApiVersion, localStorage, dockPaths, shipLaunchers, runningShips,
        descriptor, shipType, shipParams, transientShipParams, shipId, shipScope,
    ) {}
    runningShips.update { ships -> ships.put(shipId, lazyShip.shipInfo) }
    lazyShip.lazyHandle.start()
    lazyShip.shipInfo.handle
}
