/*
 * Shares one ship launcher per descriptor among concurrent callers by reference-counting entries
 * in a concurrent map. Each caller atomically creates or joins the entry for its descriptor, runs
 * its body against that launcher's handle, and then atomically decrements the count. The caller
 * that brings the count to zero removes the entry and shuts the handle down.
 */
package fleet.dock.impl

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLayerSelector
import fleet.util.async.Handle
import fleet.util.async.HandleScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.CoroutineContext

internal suspend fun CoroutineScope.withShipLauncher(
  versionsCache: ConcurrentHashMap<ShipDescriptor, SharedShipLauncher>,
  descriptor: ShipDescriptor,
  handleScope: HandleScope,
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  selectors: Set<ShipLayerSelector>,
  moduleLayerLoader: ModuleLayerLoader,
  shipCoroutineContext: CoroutineContext,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
) {
  // This runs inside ConcurrentHashMap.compute, so creating a launcher and joining an existing one
  // cannot race for the same descriptor.
  val acquire: (ShipDescriptor, SharedShipLauncher?) -> SharedShipLauncher? = { descriptor, prevLauncher ->
    if (prevLauncher == null) {
      SharedShipLauncher(createShipLauncherShared(
        handleScope,
        descriptor,
        coordinatesResolution,
        apiModuleLayer,
        selectors,
        moduleLayerLoader,
        shipCoroutineContext
      ))
    }
    else {
      prevLauncher.users.addAndGetChecking(1)
      prevLauncher
    }
  }
  // The non-null assertion holds because acquire returns a launcher on both branches.
  val sharedLauncher = versionsCache.compute(descriptor, acquire)!!
  try {
    // coroutineScope returns only after every child the body launched has finished, so the release
    // below never runs while those children still use the launcher.
    coroutineScope {
      with(ShipLauncherAwaiter(body, sharedLauncher.handle)) { invoke() }
    }
  }
  finally {
    // the last user of a shared launcher removes it from the cache and shuts its handle down
    val lastReleaseRef = AtomicReference<Handle<ShipLauncher>?>(null)
    // Returning null from compute removes the entry. The handle is kept aside so that shutdown
    // waits outside the map's per-key lock.
    val release: (ShipDescriptor, SharedShipLauncher?) -> SharedShipLauncher? = { _, launcher ->
      if (launcher != null && launcher.users.addAndGetChecking(-1) == 0) {
        lastReleaseRef.set(launcher.handle)
        null
      }
      else {
        launcher
      }
    }
    versionsCache.compute(descriptor, release)
    lastReleaseRef.get()?.shutdownAndWait()
  }
}

// Starts the launcher of one descriptor: the code loading runs in a handle of handleScope, which
// keeps the launcher until the handle is shut down.
internal fun createShipLauncherShared(
  handleScope: HandleScope,
  descriptor: ShipDescriptor,
  coordinatesResolution: CoordinatesResolution,
  apiModuleLayer: ModuleLayer,
  selectors: Set<ShipLayerSelector>,
  moduleLayerLoader: ModuleLayerLoader,
  shipCoroutineContext: CoroutineContext,
): Handle<ShipLauncher> =
  WithSharedShipLaunchersHandle(handleScope, coordinatesResolution, apiModuleLayer, selectors, descriptor, moduleLayerLoader,
                                shipCoroutineContext)(descriptor, null)!!.handle
