/*
 * Builds a directory-backed LocalStorage inside a tracing span, and runs a suspend block with that
 * storage installed in its coroutine context.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.logging.KLoggers
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal object LocalStorageInDirectory {
  val logger = KLoggers.logger(LocalStorage::class)
}

suspend fun LocalStorage.Companion.inDirectory(path: Path, body: suspend CoroutineScope.() -> Unit) {
  spannedScope("withLocalStorage") {
    // Each call builds a fresh storage for this path, which the body reaches through its coroutine
    // context.
    withContext(LocalStorage.inDirectory(path), body)
  }
}

fun LocalStorage.Companion.inDirectory(path: Path): LocalStorage {
  return span("LocalStorage.inDirectory") {
    LocalStorageInDirectoryImpl(path)
  }
}
