package fleet.dock.impl.license

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.BaseLicenseRequest
import fleet.dock.connectors.licenseCacheEvictorKey
import fleet.dock.connectors.licenseFetcherKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun CoroutineScope.withLicenseApi(body: suspend CoroutineScope.() -> Unit) {
  // One map per call, shared by the fetcher and the evictor so eviction sees the fetcher's
  // entries. It is dropped once body returns.
  val callHolder = ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>()
  withContext(DockContextElement(licenseFetcherKey,fetcherContextElement(
    callHolder, this)) + DockContextElement(licenseCacheEvictorKey,
                                            cacheEvictorContextElement(
                                              callHolder))) {
    body()
  }
}
