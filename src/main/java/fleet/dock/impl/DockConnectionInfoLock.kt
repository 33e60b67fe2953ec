package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import kotlin.io.path.createParentDirectories
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Runs body while this process holds the lock on this file, waiting for another process to release
 * it first.
 */
internal suspend fun <T> Path.withFileLock(body: suspend () -> T): T {
  val channel = runInterruptible(Dispatchers.IO) {
    FileChannel.open(createParentDirectories(), CREATE, WRITE)
  }
  // Closing the channel releases the lock.
  return channel.use {
    runInterruptible(Dispatchers.IO) { it.lock() }
    body()
  }
}

/**
 * Tries to lock the dock connection info (the address file) and runs HttpApiExclusivelyBody with the
 * outcome. The lock is held on "<address file>.lock", because the address file itself is deleted and
 * created anew while the dock runs. When the lock is taken, the dock runs in a coroutine of this
 * scope, which keeps the lock until the dock ends, so the caller's file lock is released at once.
 * Gives the token file unless the outcome is FAILED.
 */
internal suspend fun CoroutineScope.tryLockDockConnectionInfo(
  addressFile: Path,
  runMode: RunMode,
  retryPolicy: Ref.ObjectRef<RetryPolicy>,
  attempt: Ref.IntRef,
  csrfTokenFile: Path,
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  dockHost: String,
  dockPort: Int,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockApiVersion: String?,
  dockPaths: DockPaths,
  shipAutoUpdateEnabled: Boolean,
  dockExit: DockExit,
  protocolHandler: Deferred<FleetProtocolHandler>,
  body: suspend CoroutineScope.(result: ExclusivityResult) -> Unit,
  args: Array<String>,
  normalizedArgsDeferred: Deferred<Array<String>>,
): Path? {
  val exclusivelyBody = HttpApiExclusivelyBody(
    addressFile, runMode, retryPolicy, attempt, csrfTokenFile, shipScopeDeferred, recentShipsDeferred, dockHost, dockPort,
    httpClientApi, localStorage,
    // the API version is not known before the dock API starts; "dummy" stands for it as in WithDockApiBlock
    dockApiVersion ?: "dummy",
    dockPaths, shipAutoUpdateEnabled, dockExit, protocolHandler, body, args, normalizedArgsDeferred,
  )
  val lockFile = addressFile.resolveSibling("${addressFile.fileName}.lock")
  val channel = runInterruptible(Dispatchers.IO) {
    FileChannel.open(lockFile.createParentDirectories(), CREATE, WRITE)
  }
  // null when another process holds the lock
  val lock = runInterruptible(Dispatchers.IO) { channel.tryLock() }
  if (lock == null) {
    channel.close()
    return csrfTokenFile.takeIf { exclusivelyBody(this, LockingResult.Locked) != ExclusivityResult.FAILED }
  }
  launch {
    channel.use { exclusivelyBody(this, LockingResult.Success) }
  }
  return csrfTokenFile
}
