package fleet.dock.impl

import fleet.dock.api.ShipLauncher
import fleet.util.async.Handle

/**
 * Immutable, so changing refCount means a copy that keeps the same handle.
 */
private data class SharedShipLauncher(val refCount: Int, val handle: Handle<ShipLauncher>)
