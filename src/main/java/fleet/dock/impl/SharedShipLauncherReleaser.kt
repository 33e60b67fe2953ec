/*
 * Releases one reference to a shared launcher, returning either a decremented copy or null after
 * the last reference.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipLauncher
import fleet.util.async.Handle
import java.util.concurrent.atomic.AtomicReference

internal class SharedShipLauncherReleaser(
    private val versionToTerminateRef: AtomicReference<Handle<ShipLauncher>?>,
) {

    operator fun invoke(descriptor: ShipDescriptor, launcher: SharedShipLauncher?): SharedShipLauncher? {
        // Null input throws; refCount 1 stores the handle in versionToTerminateRef, while refCount
        // 3 yields a copy with 2.
        return if (launcher!!.refCount == 1) {
            versionToTerminateRef.set(launcher.handle)
            null
        } else {
            launcher.copy(refCount = launcher.refCount - 1)
        }
    }
}
