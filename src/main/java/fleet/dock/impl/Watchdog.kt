/*
 * Runs a body while a background coroutine watches the ship set and quits the dock after it stays
 * empty, waiting first for the first-ship grace period.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.ShipScope
import fleet.tracing.spannedScope
import fleet.util.async.use
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Deprecated("pass arguments explicitly")
suspend fun withWatchDog(timeout: Long = 0L, firstShipWaitMs: Long = 0L, body: suspend CoroutineScope.() -> Unit) : Unit {
  // The `!!` throws if the caller's context lacks a ShipScope or DockExit.
  withWatchDog(coroutineContext[ShipScope]!!, coroutineContext[DockExit]!!, timeout, firstShipWaitMs, body)
}

// Quits the dock once the ship set has stayed empty for [timeout] and the first-ship wait is over.
suspend fun withWatchDog(shipScope: ShipScope, dockExit: DockExit, timeout: Long = 0L, firstShipWaitMs: Long = 0L, body: suspend CoroutineScope.() -> Unit) {
  spannedScope("withWatchDog") {
    launch {
      val waitForFirstShip = launch {
        delay(firstShipWaitMs)
      }
      // collectLatest cancels a pending delay when a new set arrives, so a ship appearing during
      // the timeout prevents quitting.
      shipScope.ships.collectLatest { ships ->
        if (ships.isEmpty()) {
          delay(timeout)
          // With timeout 100 and firstShipWaitMs 500, a set empty from the start quits at about
          // 500 ms.
          waitForFirstShip.join()
          dockExit.quit()
        }
        else {
          // Once any ship has appeared, the later join returns at once.
          waitForFirstShip.cancel()
        }
      }
    }.use {
      body()
    }
  }
}
