/*
 * Works as an update function for a shared ship launcher entry: it takes the current entry, or
 * null, and returns the next one. With no entry, it builds a launcher whose handle, opened in the
 * captured handle scope, runs withShipLauncher and provides the launcher that call yields; with an
 * entry, it only adds a reference.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLayerSelector
import fleet.util.async.HandleScope
import kotlin.coroutines.CoroutineContext

internal class WithSharedShipLaunchersHandle(
  private val handleScope: HandleScope,
  private val coordinatesResolution: CoordinatesResolution,
  private val apiModuleLayer: ModuleLayer,
  private val selectors: Set<ShipLayerSelector>,
  private val descriptor: ShipDescriptor,
  private val moduleLayerLoader: ModuleLayerLoader,
  private val shipCoroutineContext: CoroutineContext,
) : (ShipDescriptor, SharedShipLauncher?) -> SharedShipLauncher? {
  // The descriptor argument is ignored; the launcher is always built for the captured descriptor.
  override fun invoke(targetShipDescriptor: ShipDescriptor, sharedShipLauncher: SharedShipLauncher?)
  : SharedShipLauncher? = run {
    // Null means no launcher exists yet, so this caller is its first user.
    if (sharedShipLauncher == null) {
      // The count starts at 1, covering the caller that caused the launcher to be created.
      SharedShipLauncher(
        refCount = 1,
        handle = handleScope.handle { provide ->
          withShipLauncher(coordinatesResolution,
                           apiModuleLayer,
                           selectors,
                           descriptor,
                           moduleLayerLoader,
                           shipCoroutineContext)
          { shipLauncher ->
            provide(this, shipLauncher)
          }
        }
      )
    }
    else {
      // copy keeps the same handle, so every user shares one launcher; for example, a count of 2
      // becomes 3.
      sharedShipLauncher.copy(refCount = sharedShipLauncher.refCount + 1)
    }
  }
}
