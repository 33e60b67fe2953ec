/*
 * Reads the token file's whole text on the IO dispatcher, keeping blocking file access off the
 * calling coroutine's thread.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun readCsrfToken(csrfTokenFile: Path): String {
  // runInterruptible lets coroutine cancellation interrupt the blocking read.
  return runInterruptible(Dispatchers.IO) {
    readCsrfTokenText(csrfTokenFile)
  }
}

private fun readCsrfTokenText(csrfTokenFile: Path): String {
  return csrfTokenFile.readText()
}
