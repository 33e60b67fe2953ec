package fleet.dock.impl

import fleet.dock.api.ShipLauncher
import fleet.util.async.Handle
import java.util.concurrent.atomic.AtomicInteger

/**
 * Changing refCount means a copy that keeps the same handle; users counts the holders of a
 * launcher that is shared in place, starting from refCount.
 */
internal data class SharedShipLauncher(val refCount: Int, val handle: Handle<ShipLauncher>) {
  constructor(handle: Handle<ShipLauncher>) : this(1, handle)

  val users = AtomicInteger(refCount)
}

/**
 * Adds delta to the count and gives the new count, which never goes below zero.
 */
internal fun AtomicInteger.addAndGetChecking(delta: Int): Int =
  addAndGet(delta).also { check(it >= 0) { "users count went below zero: $it" } }
