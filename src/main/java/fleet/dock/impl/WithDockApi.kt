/*
 * Builds a code cache and runs the caller's block inside a ship scope made from dock resources.
 * The deprecated overload reads dock paths, the HTTP client, local storage and the machine id from
 * the coroutine context, adds an auto-update context element, and delegates to the explicit
 * overload. The explicit overload builds a CodeCache and calls withShipFactories with a
 * ShipScopeSupplier. The resources pass through an untyped array and are cast back by index, so
 * the list order in deployedShipResources must match the indices read in arrayShipScopeSupplier.
 */
package fleet.dock.impl

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.codecache.ShipScopeSupplier
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipLayerSelector
import fleet.dock.api.ShipScope
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.machineId
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.connectors.shipAutoUpdateEnabledKey
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.preferences.shipAutoUpdateEnabled
import fleet.tracing.spannedScope
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * If DockPaths or LocalStorage is missing from the context, the !! lookups throw
 * NullPointerException; regionSettings is always passed as null from here.
 */
@Deprecated("pass all arguments explicitly")
suspend fun withDockApi(
  apiModuleLayer: ModuleLayer,
  dockMetadata: DockMetadata,
  regionUrlMapper: suspend (string: String) -> String,
  dockVersion: String?,
  selectors: Set<ShipLayerSelector>,
  moduleLayerLoader: ModuleLayerLoader,
  body: suspend CoroutineScope.(shipScope: ShipScope, recentShips: RecentShips) -> Unit
) {
  // The remaining arguments are taken from the current coroutine context
  val dockPaths = coroutineContext[DockPaths]!!
  // Unlike the !! lookups, a missing HttpClientApi fails with IllegalArgumentException carrying
  // this message.
  val httpClientApi = requireNotNull(coroutineContext[HttpClientApi]) { "must have an HttpClientApi in coroutine context" }
  val localStorage = coroutineContext[LocalStorage]!!
  // This value is optional: with no machineId element it is null, and codeCacheFn then leaves
  // machineId out of the parameter map.
  val machineId = coroutineContext[machineId]?.value

  // Pairs shipAutoUpdateEnabledKey with the shipAutoUpdateEnabled preference; the explicit
  // overload does not add this element itself.
  val context = DockContextElement(shipAutoUpdateEnabledKey, shipAutoUpdateEnabled)
  withContext(context) {
    // Runs inside the merged context, so the element above is visible to body and to all
    // ship-scope setup.
    withDockApi(
      apiModuleLayer = apiModuleLayer,
      dockMetadata = dockMetadata,
      dockPaths = dockPaths,
      httpClientApi = httpClientApi,
      localStorage = localStorage,
      dockVersion = dockVersion,
      machineId = machineId,
      regionUrlMapper = regionUrlMapper,
      regionSettings = null,
      selectors = selectors,
      moduleLayerLoader = moduleLayerLoader,
      body = body
    )
  }
}

suspend fun withDockApi(
  apiModuleLayer: ModuleLayer,
  dockMetadata: DockMetadata,
  dockPaths: DockPaths,
  httpClientApi: HttpClientApi,
  localStorage: LocalStorage,
  dockVersion: String?,
  machineId: Deferred<String>?,
  regionUrlMapper: suspend (string: String) -> String,
  regionSettings: RegionSettings?,
  selectors: Set<ShipLayerSelector>,
  moduleLayerLoader: ModuleLayerLoader,
  body: suspend CoroutineScope.(shipScope: ShipScope, recentShips: RecentShips) -> Unit
) {
  spannedScope("withDockApi") {
    // Wrapping the call in a lambda means the client is obtained only when CodeCache invokes
    // fetchModule, not while the cache is built.
    val httpClientFn = suspend { httpClientApi.httpClient() }
    // Each path is dropped when DockPaths has none for its key, so the list holds zero, one or two
    // entries, bundled read-only before writable. The internal parameters are computed on demand:
    // with both machineId and dockVersion null the map is empty; with only dockVersion it has that
    // single entry.
    val codeCache =
      CodeCache(
        fetchModule = httpClientFn,
        paths = listOfNotNull(
          dockPaths.getPath(DockPathKeys.bundledCodeCachePath)?.let { CodeCachePath(it, writable = false) },
          dockPaths.getPath(DockPathKeys.codeCachePath)?.let { CodeCachePath(it, writable = true) },
        ),
        internal = { codeCacheFn(machineId, dockVersion) },
      )
    // This span is nested inside "withDockApi", so factory setup is timed apart from cache
    // construction.
    spannedScope("codeCache.withShipFactories") {
      codeCache.withShipFactories(
        shipScopeSupplier = arrayShipScopeSupplier(
          entries = deployedShipResources(
            localStorage = localStorage,
            dockMetadata = dockMetadata,
            regionUrlMapper = regionUrlMapper,
            machineId = machineId,
            dockPaths = dockPaths,
            regionSettings = regionSettings,
          ).toTypedArray(),
          moduleLayer = apiModuleLayer,
          moduleLayerLoader = moduleLayerLoader,
        ),
        selectors = selectors,
        logTrace = traceTransport(),
        body = body,
      )
    }
  }
}

/**
 * Named after CodeCache, so trace output appears under that class's logger.
 */
private val codeCacheLogger = KLoggers.logger(CodeCache::class)

// The parameters that name this dock to the module server.
private suspend fun codeCacheFn(machineId: Deferred<String>?, dockVersion: String?): Map<String, String> =
  listOfNotNull(machineId?.let { "machineId" to it.await() }, dockVersion?.let { "dockVersion" to it }).toMap()

/**
 * The returned function sends each CodeCache trace message to codeCacheLogger at trace level.
 */
private fun traceTransport(): (String) -> Unit = { message -> codeCacheLogger.trace { message } }

// What the ship scope is built with, in the order arrayShipScopeSupplier reads them.
private fun deployedShipResources(
  localStorage: LocalStorage,
  dockMetadata: DockMetadata,
  regionUrlMapper: suspend (String) -> String,
  machineId: Deferred<String>?,
  dockPaths: DockPaths,
  regionSettings: RegionSettings?,
): List<Any?> = listOf(localStorage, dockMetadata, regionUrlMapper, machineId, dockPaths, regionSettings)

// The one path that builds the ship scope: the dock identity, then the dock API version and the
// dock context, then the scope itself (withDockApiBody).
@Suppress("UNCHECKED_CAST")
private fun arrayShipScopeSupplier(
  entries: Array<Any?>,
  moduleLayer: ModuleLayer,
  moduleLayerLoader: ModuleLayerLoader,
): ShipScopeSupplier = ShipScopeSupplier { coordinatesResolution, selectors, body ->
  val localStorage = entries[0] as LocalStorage
  // Local storage at index 0 is read first, because the dock identity it yields is needed before
  // the block can be invoked.
  withDockIdentity(localStorage) { dockIdentity ->
    with(WithDockApiBlock) {
      // Indices map as 1 metadata, 2 region mapper, 3 machine id, 4 dock paths, 5 region settings.
      // The casts are unchecked, so reordering the resource list breaks here at run time rather
      // than at compile time.
      invokeBlock(
        dockMetadata = entries[1] as DockMetadata,
        dockIdentity = dockIdentity,
        regionUrlMapper = entries[2] as suspend (String) -> String,
        machineId = entries[3] as Deferred<String>?,
        regionSettings = entries[5] as RegionSettings?,
        codeCache = coordinatesResolution,
        apiModuleLayer = moduleLayer,
        moduleLayerLoader = moduleLayerLoader,
        selectors = selectors,
        localStorage = localStorage,
        dockPaths = entries[4] as DockPaths,
        body = body,
      )
    }
  }
}
