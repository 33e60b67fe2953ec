/*
 * Loads the trusted plugins state by taking the LocalStorage from the current coroutine context
 * and passing it to withState, together with trustedPluginsStateKey and an update lambda. The
 * class only holds the dependencies the update needs. The private factory turns them into that
 * lambda, which builds a MainHttpApiLambda and invokes it with the scope and the state.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageState
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.trustedPluginsStateKey
import fleet.dock.connectors.withState
import fleet.net.HttpClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

internal class TrustedPluginsStateLoader(
  private val dockPaths: DockPaths,
  private val args: Array<String>,
  private val httpClientApi: HttpClientApi,
  private val distributionLayout: FleetDistributionLayout,
  private val regionUrlMapper: Deferred<suspend (String) -> String>,
  private val apiModuleLayer: ModuleLayer,
  private val dockVersion: String,
  private val shutdown: DockExit,
) {
  /**
   * coroutineScope gives the call its own child scope, and the function returns only after every
   * coroutine started in that scope finishes.
   */
  suspend fun loadTrustedPluginsState(): Unit = coroutineScope {
    // Throws IllegalStateException when the caller's context has no LocalStorage element, so
    // callers must install one first.
    val localStorage: LocalStorage = checkNotNull(coroutineContext[LocalStorage])

    // The trusted plugins state is read and updated through the local storage of the current context
    withState(localStorage, trustedPluginsStateKey,
              trustedPluginsStateUpdate(dockPaths, args, httpClientApi, distributionLayout, regionUrlMapper, apiModuleLayer,
                                        dockVersion, shutdown))
  }
  
}

/**
 * The returned lambda builds a new MainHttpApiLambda each time it is invoked, then calls it with
 * its receiver scope and the given state.
 */
private fun trustedPluginsStateUpdate(dockPaths: DockPaths,
                                      args: Array<String>,
                                      httpClientApi: HttpClientApi,
                                      distributionLayout: FleetDistributionLayout,
                                      regionUrlMapper: Deferred<suspend (String) -> String>,
                                      apiModuleLayer: ModuleLayer,
                                      dockVersion: String,
                                      shutdown: DockExit): suspend CoroutineScope.(LocalStorageState) -> Unit = { state ->
  MainHttpApiLambda(dockPaths, args, httpClientApi, distributionLayout, regionUrlMapper, apiModuleLayer, dockVersion, shutdown)(this, state)
}
