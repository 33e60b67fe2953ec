package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Holds everything the exclusive section needs. The deferred ship scope, recent ships and protocol
 * handler are passed on without awaiting them, so this class never suspends on them itself.
 */
private class HttpApiExclusivelyBody(
  private val csrfTokenFile: Path,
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
  private val body: suspend CoroutineScope.(ExclusivityResult) -> Unit,
) {

  // Runs the inner body while the CSRF token file is held as the dock configuration file.
  suspend operator fun invoke(scope: CoroutineScope) {
    // The token file is also passed to InnerBody, so the inner body works with the same file this
    // wrapper was given.
    withDockConfigurationFile(csrfTokenFile, InnerBody(
      shipScopeDeferred,
      recentShipsDeferred,
      host,
      port,
      httpClientApi,
      localStorage,
      dockApiVersion,
      dockPaths,
      shipAutoUpdateEnabled,
      dockExit,
      runMode,
      protocolHandler,
      addressFile,
      csrfTokenFile,
      body
    ))
  }

}
