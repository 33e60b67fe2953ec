/*
 * Opens the dock's local storage in a localStorage folder under the caches path and runs the
 * trusted plugins state load inside it. runLocalStorage resolves the folder, then hands
 * LocalStorage.inDirectory a suspend block built by localStorageBlock. That block only builds a
 * TrustedPluginsStateLoader from the same eight inputs and calls loadTrustedPluginsState, so
 * nothing loads until inDirectory invokes the block.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.DockPathKeys
import fleet.net.HttpClientApi
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun runLocalStorage(dockPaths: DockPaths,
                                     args: Array<String>,
                                     httpClientApi: HttpClientApi,
                                     distributionLayout: FleetDistributionLayout,
                                     regionUrlMapper: Deferred<suspend (String) -> String>,
                                     apiModuleLayer: ModuleLayer,
                                     dockVersion: String,
                                     shutdown: DockExit) {
  run {
    // The caches path must be registered in dockPaths. If getPath returns null, requireNotNull
    // throws IllegalArgumentException before any storage is opened.
    val folder = localStoragePath(dockPaths)
    // The block is passed here, not run. The loader is only created and run when inDirectory
    // invokes it, with a CoroutineScope as its receiver.
    LocalStorage.inDirectory(folder, localStorageBlock(dockPaths,
                                                       args,
                                                       httpClientApi,
                                                       distributionLayout,
                                                       regionUrlMapper,
                                                       apiModuleLayer,
                                                       dockVersion,
                                                       shutdown))
  }
}

// The dock's local storage lives in the caches directory.
private fun localStoragePath(dockPaths: DockPaths): Path = requireNotNull(dockPaths.getPath(DockPathKeys.cachesPath)).resolve("localStorage")

/**
 * Captures every input unchanged in the lambda, and a new TrustedPluginsStateLoader is built each
 * time the lambda runs.
 */
private fun localStorageBlock(dockPaths: DockPaths,
                              args: Array<String>,
                              httpClientApi: HttpClientApi,
                              distributionLayout: FleetDistributionLayout,
                              regionUrlMapper: Deferred<suspend (String) -> String>,
                              apiModuleLayer: ModuleLayer,
                              dockVersion: String,
                              shutdown: DockExit): suspend CoroutineScope.() -> Unit = {
  TrustedPluginsStateLoader(dockPaths, args, httpClientApi, distributionLayout, regionUrlMapper, apiModuleLayer, dockVersion, shutdown)
    .loadTrustedPluginsState()
}
