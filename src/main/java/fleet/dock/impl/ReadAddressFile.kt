package fleet.dock.impl

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun readAddressFile(addressFile: Path): String {
  // The blocking read runs on the IO pool, and cancelling the caller interrupts it.
  return runInterruptible(Dispatchers.IO) {
    readAddressText(addressFile)
  }
}

/**
 * The address ("host:port") the running instance wrote to its address file.
 */
internal suspend fun readRunningInstanceAddress(addressFile: Path): String = readAddressFile(addressFile)
