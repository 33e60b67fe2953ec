/*
 * Runs a dock body next to the HTTP API until the body finishes. InnerBody launches the body with
 * SUCCESS, then the private helper makes a CSRF token and awaits the ship scope and recent ships.
 * It passes both to withHttpApi, together with a lambda from httpApiLambda that takes the body,
 * address file, token file and token.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.net.generateCSRFToken
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * The body callback receives the API's address as a host/port pair. Each call makes a new CSRF
 * token.
 */
private suspend fun CoroutineScope.withHttpApiExclusivelyBody(
  shipScopeDeferred: Deferred<ShipScope>,
  recentShipsDeferred: Deferred<RecentShips>,
  host: String,
  port: Int,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockApiVersion: String,
  dockPaths: DockPaths,
  shipAutoUpdateEnabled: Boolean,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  addressFile: Path,
  csrfTokenFile: Path,
  body: suspend (httpAddress: Pair<String, Int>) -> Unit,
) {
  // One token value goes both to withHttpApi and to httpApiLambda with csrfTokenFile, so the
  // server and that lambda share it.
  val csrfToken = generateCSRFToken()

  // Suspends until both deferreds complete. If either await throws, withHttpApi is never called.
  val shipScope = shipScopeDeferred.await()
  val recentShips = recentShipsDeferred.await()

  withHttpApi(
    host = host,
    initialPort = port,
    shipScope = shipScope,
    recentShips = recentShips,
    httpClientApi = httpClientApi,
    csrfToken = csrfToken,
    localStorage = localStorage,
    dockApiVersion = dockApiVersion,
    dockPaths = dockPaths,
    shipAutoUpdateEnabled = shipAutoUpdateEnabled,
    dockExit = dockExit,
    runMode = runMode,
    protocolHandler = protocolHandler,
    httpApiLambda(body, addressFile, csrfTokenFile, csrfToken),
  )
}

/**
 * Runs the dock body with SUCCESS next to the HTTP API. The body completes the ship scope and recent
 * ships that the API waits for, so it starts first; the API serves until the body ends.
 */
internal class InnerBody(
  private val shipScopeDeferred: Deferred<ShipScope>,
  private val recentShipsDeferred: Deferred<RecentShips>,
  private val host: String,
  private val port: Int,
  private val httpClientApi: HttpClientApi,
  private val localStorage: LocalStorage,
  private val dockApiVersion: String,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
  private val dockExit: DockExit,
  private val runMode: RunMode,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val addressFile: Path,
  private val csrfTokenFile: Path,
  private val body: suspend CoroutineScope.(ExclusivityResult) -> Unit,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Launched rather than called inline, so the deferreds awaited below can be completed while
    // this coroutine is suspended.
    val bodyJob = scope.launch { body(ExclusivityResult.SUCCESS) }
    // The callback ignores the address pair and only joins bodyJob.
    scope.withHttpApiExclusivelyBody(
      shipScopeDeferred, recentShipsDeferred, host, port, httpClientApi, localStorage, dockApiVersion, dockPaths,
      shipAutoUpdateEnabled, dockExit, runMode, protocolHandler, addressFile, csrfTokenFile,
    ) { bodyJob.join() }
  }
}
