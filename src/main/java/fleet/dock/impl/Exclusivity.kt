/*
 * Runs the dock's HTTP startup under a file lock in the cache directory, retrying until an attempt
 * succeeds, the coroutine stops being active, or the retry policy's attempt count is exceeded. The
 * deprecated overload reads LocalStorage, DockPaths, DockExit and optional values from the
 * coroutine context and forwards to the main overload. Each attempt holds dock.lock while
 * tryLockDockConnectionInfo runs, and a non-null token path counts as SUCCESS.
 * withDockConfigurationFile gives a block a freshly created file that is deleted when the block
 * ends.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.connectors.dockApiVersion
import fleet.dock.connectors.shipAutoUpdateEnabledKey
import fleet.net.HttpClientApi
import fleet.tracing.spannedScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlin.coroutines.coroutineContext

internal object Exclusivity {
  val log : KLogger = KLoggers.logger(Exclusivity::class)
}

@Deprecated("pass arguments directly")
@Suppress("SameParameterValue", "OPT_IN_USAGE", "RemoveExplicitTypeArguments", "UNCHECKED_CAST")
suspend fun withHttpApiExclusively(
  args: Array<String>,
  normalizedArgsDeferred: Deferred<Array<String>>,
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  cacheDir: Path,
  httpClientApi: HttpClientApi,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  body: suspend CoroutineScope.(result: ExclusivityResult) -> Unit,
) {
  // The !! lookups require LocalStorage, DockPaths and DockExit in the context and throw
  // otherwise; a missing auto-update key means false.
  return withHttpApiExclusively(
    args = args,
    normalizedArgsDeferred = normalizedArgsDeferred,
    shipScopeDeferred = shipScopeDeferred,
    recentShipsDeferred = recentShipsDeferred,
    cacheDir = cacheDir,
    httpClientApi = httpClientApi,
    localStorage = coroutineContext[LocalStorage]!!,
    dockApiVersion = coroutineContext[dockApiVersion]?.value,
    dockPaths = coroutineContext[DockPaths]!!,
    dockExit = coroutineContext[DockExit]!!,
    runMode = runMode,
    shipAutoUpdateEnabled = coroutineContext[shipAutoUpdateEnabledKey]?.value ?: false,
    protocolHandler = protocolHandler,
    body = body,
  )
}

suspend fun withHttpApiExclusively(
  args: Array<String>,
  normalizedArgsDeferred: Deferred<Array<String>>,
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  cacheDir: Path,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockApiVersion: String?,
  dockPaths: DockPaths,
  dockExit: DockExit,
  runMode: RunMode,
  shipAutoUpdateEnabled: Boolean,
  protocolHandler: Deferred<FleetProtocolHandler>,
  body: suspend CoroutineScope.(result: ExclusivityResult) -> Unit,
): Unit = spannedScope("withHttpApi") {
  // Missing options fall back to loopback and port 0; a non-numeric port such as "--dockPort abc"
  // also gives 0.
  val dockHost = args.argValue("--dockHost") ?: "127.0.0.1"
  val dockPort = args.argValue("--dockPort")?.toIntOrNull() ?: 0
  val lockFile = cacheDir.resolve("dock.lock")
  val addressFile = cacheDir.resolve("dock.address")
  val csrfTokenFile = cacheDir.resolve("dock.csrftoken")
  // Instantly retry up to 3 times. Shared with tryLockDockConnectionInfo, which may replace it.
  val retryPolicy = Ref.ObjectRef<RetryPolicy>().apply { element = RetryPolicy.NoDelay(3) }
  var launchAttempts = 0
  var result = ExclusivityResult.FAILED

  while (coroutineContext.isActive && result == ExclusivityResult.FAILED) {
    // With NoDelay(3), attempts 1 to 3 run; the fourth pass counts 4, which exceeds 3, and the
    // loop stops with FAILED.
    launchAttempts++
    if (launchAttempts > retryPolicy.element.times) {
      Exclusivity.log.error("Number of attempts to launch Fleet exceeded. Shutting down.")
      break
    }

    result =
      /* Take lock to ensure exclusivity */
      lockFile.withFileLock {
        // A fresh IntRef carries the current attempt number into each call.
        val existingTokenFile: Path? =
          tryLockDockConnectionInfo(
            addressFile = addressFile,
            runMode = runMode,
            retryPolicy = retryPolicy,
            attempt = Ref.IntRef().apply { element = launchAttempts },
            csrfTokenFile = csrfTokenFile,
            shipScopeDeferred = shipScopeDeferred,
            recentShipsDeferred = recentShipsDeferred,
            dockHost = dockHost,
            dockPort = dockPort,
            httpClientApi = httpClientApi,
            localStorage = localStorage,
            dockApiVersion = dockApiVersion,
            dockPaths = dockPaths,
            shipAutoUpdateEnabled = shipAutoUpdateEnabled,
            dockExit = dockExit,
            protocolHandler = protocolHandler,
            body = body,
            args = args,
            normalizedArgsDeferred = normalizedArgsDeferred,
          )
        // Only the presence of a token path decides success; its value is not used here.
        when {
          existingTokenFile != null -> ExclusivityResult.SUCCESS
          else -> ExclusivityResult.FAILED
        }
      }
  }
  // When the loop ends without SUCCESS, from exhausted attempts or cancellation, body still
  // receives the result so the caller can react.
  if (result != ExclusivityResult.SUCCESS) {
    body.invoke(this, result)
  }
}

@Suppress("UNREACHABLE_CODE")
internal suspend fun withDockConfigurationFile(
  filePath: Path,
  body: suspend CoroutineScope.() -> Unit,
): Unit {
  // Deleting first keeps createFile from failing on a leftover file; runInterruptible on IO lets
  // cancellation interrupt the blocking file calls.
  val path = runInterruptible(Dispatchers.IO) {
    Files.deleteIfExists(filePath)
    filePath.createParentDirectories().createFile()
  }
  try {
    // coroutineScope waits for any children body launches, so the file is not removed while they
    // still run.
    coroutineScope {
      body()
    }
  }
  finally {
    // Runs on normal exit, exception or cancellation, removing the file created above.
    runInterruptible(Dispatchers.IO) {
      Files.deleteIfExists(path)
    }
  }
}

// Value following the given option name, or null if the option or its value is absent.
private fun Array<String>.argValue(name: String): String? {
  // Only the first occurrence counts; for ["--dockPort", "8080"] this gives "8080", and a name in
  // last position yields null.
  val i = indexOf(name)
  return if (i == -1) null else if (i + 1 < size) this[i + 1] else null
}
