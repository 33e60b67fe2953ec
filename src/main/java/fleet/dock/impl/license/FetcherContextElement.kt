/*
 * Resolves a JSON license request to a result through a concurrent cache of one Deferred per
 * parsed request. A stored entry is reused only if it succeeded and is not older than
 * licenseCacheKeyExpiration; otherwise it is dropped and fetched again through computeIfAbsent.
 */
package fleet.dock.impl.license

import fleet.dock.connectors.BaseLicenseRequest
import fleet.dock.connectors.licenseJson
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class FetcherContextElement(
    private val licensesCache: ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>,
    private val supervisor: CoroutineScope
) {
    suspend operator fun invoke(licenseRequest: String): Result<String> {
        val parsedRequest = licenseJson.decodeFromString(BaseLicenseRequest.serializer(), licenseRequest)
        val oldEntry = licensesCache[parsedRequest]
        // Reuse the cached result only if it succeeded and has not expired; otherwise fetch it again.
        return (oldEntry?.await()?.takeIf { wc -> wc.value.isSuccess && wc.timestamp + licenseCacheKeyExpiration >= Instant.now() }
            ?: run {
                (licensesCache as MutableMap<BaseLicenseRequest, Deferred<CacheValue>?>).remove(parsedRequest, oldEntry)
                // The two-argument remove above drops the entry only while it is still oldEntry,
                // so an entry another caller just stored survives, and computeIfAbsent lets
                // concurrent callers await one shared fetch.
                licensesCache.computeIfAbsent(parsedRequest, LicenseFetcher(supervisor, parsedRequest)).await()
            }).apply {
                // Like the earlier removal, this evicts only if the map still holds oldEntry for
                // the request.
                if (this.value.isFailure) {
                    (licensesCache as MutableMap<BaseLicenseRequest, Deferred<CacheValue>?>).remove(parsedRequest, oldEntry)
                }
            }.value
    }
}
