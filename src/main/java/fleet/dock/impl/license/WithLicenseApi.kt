/*
 * Sets up license fetching for a block of code by placing two functions in the coroutine context:
 * a fetcher and a cache evictor. Both share one map from each request to a deferred CacheValue,
 * created anew for each call. A fetch picks the call to make from the request subtype and turns
 * the response into a Result holding a list of LicenseJson. Each asset is decoded on its own, and
 * the list is then encoded as a LicenseJsons JSON string. The evictor decodes a serialized request
 * and removes its entry, so the next fetch for an equal request starts fresh.
 */
package fleet.dock.impl.license

import com.jetbrains.X.X.i
import com.jetbrains.X.l.E
import com.jetbrains.X.l.q
import com.jetbrains.ls.responses.AbstractResponse
import com.jetbrains.ls.responses.EncodedAsset
import com.jetbrains.ls.responses.ObtainAnonTrialResponse
import com.jetbrains.ls.responses.ObtainLicenseResponse
import com.jetbrains.ls.responses.ObtainTrialResponse
import com.jetbrains.ls.responses.ResponseCode
import fleet.dock.api.DockContextElement
import fleet.dock.connectors.BaseLicenseRequest
import fleet.dock.connectors.LicenseJson
import fleet.dock.connectors.LicenseJsons
import fleet.dock.connectors.licenseCacheEvictorKey
import fleet.dock.connectors.licenseFetcherKey
import fleet.dock.connectors.licenseJson
import fleet.tracing.spannedScope
import fleet.util.async.withSupervisor
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.hours
import kotlin.time.toJavaDuration

/**
 * A one-hour duration as java.time.Duration, the type that Instant arithmetic takes, such as with
 * CacheValue timestamps.
 */
internal val licenseCacheKeyExpiration = 1.hours.toJavaDuration()

private const val licenseKeySeparator = "-"

/**
 * A fetched licence result and the time it was fetched.
 */
internal class CacheValue(val value: Result<String>, val timestamp: Instant = Instant.now())

suspend fun withLicenseApi(body: suspend CoroutineScope.() -> Unit) {
  coroutineScope {
    // Within this scope the call resolves to the CoroutineScope form below, which installs the
    // fetcher and the evictor.
    withLicenseApi(body)
  }
}

internal suspend fun CoroutineScope.withLicenseApi(body: suspend CoroutineScope.() -> Unit) {
  // A new map per call, so separate withLicenseApi blocks never share cached results.
  val callHolder = ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>()
  // The fetcher gets this scope to run its work in, and the body runs only after both elements are
  // in its context.
  withContext(DockContextElement(licenseFetcherKey,fetcherContextElement(
    callHolder, this)) + DockContextElement(licenseCacheEvictorKey,
                                            cacheEvictorContextElement(
                                              callHolder))) {
    body()
  }
}

suspend fun withLicenseApi(regionUrlMapper: suspend (String) -> String, body: suspend CoroutineScope.() -> Unit) {
  // Set before the scopes open, so the mapper is in place before the body can start a fetch.
  FleetMachineIdProvider.setRegionUrlMapper(regionUrlMapper)
  spannedScope("withLicenseApi") {
    withSupervisor {
      // The fetches run in this supervisor scope, so a failed one does not cancel the body.
      withLicenseApi(body)
    }
  }
}

// Fetches run in supervisor; callers whose requests decode equal share one cache entry.
internal fun fetcherContextElement(
  licensesCache: ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>,
  supervisor: CoroutineScope,
): suspend (String) -> Result<String> = FetcherContextElement(licensesCache, supervisor)::invoke

/**
 * Removal is by key equality on the decoded request; a request with no entry leaves the map
 * unchanged.
 */
internal fun cacheEvictorContextElement(licensesCache: ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>): suspend (String) -> Unit =
  // Drops the cached license of a request that arrives in its serialized JSON form.
  { serializedRequest ->
    val request = licenseJson.decodeFromString(BaseLicenseRequest.serializer(), serializedRequest)
    licensesCache.remove(request)
  }

/**
 * The fetch runs only when the block is invoked, and the timestamp is taken after fetchLicense
 * returns, so it marks when the fetch ended.
 */
internal fun licenseRequestBlock(request: BaseLicenseRequest): () -> CacheValue =
  { CacheValue(fetchLicense(request)) }

/**
 * A response flagged as an error becomes a failed Result, while exceptions thrown by the calls
 * below are not caught here.
 */
private fun fetchLicense(request: BaseLicenseRequest): Result<String> {
  return when (request) {
    is BaseLicenseRequest.AnonymousTrialLicenseRequest -> {
      logger.debug { "Fetching anonymous trial license $request..." }
      E.X(
        request.productCode,
        encodeVersion(request.shipVersion),
        request.edition,
        request.buildDateEpochMillis,
        0x3F731EE88E23L,
      )
    }
    is BaseLicenseRequest.LicenseRequest -> {
      logger.debug { "Fetching license $request..." }
      E.X(
        0x4300B6387BC4L,
        request.userId,
        request.productCode,
        encodeVersion(request.shipVersion),
        request.edition,
        request.buildDateEpochMillis,
      )
    }
    is BaseLicenseRequest.TrialLicenseRequest -> {
      logger.debug { "Fetching trial license $request..." }
      E.X(
        '\u0000',
        request.userId,
        request.productCode,
        '\u1b0e',
        encodeVersion(request.shipVersion),
        request.edition,
        request.buildDateEpochMillis,
        listOf(),
        0xA7C4B7F5.toInt(),
        null
      )
    }
  }
    .toResult()
    .map { licenseJsons ->
      licenseJson.encodeToString(LicenseJsons.serializer(), LicenseJsons(licenseJsons))
    }
}

private fun AbstractResponse.toResult(): Result<List<LicenseJson>> {
  // The error code is checked before the response type, so an error response of any type fails
  // with its own message.
  return if (responseCode == ResponseCode.ERROR) {
    return Result.failure(RuntimeException(message))
  }
  else when (this) {
    is ObtainLicenseResponse -> assets.decodeAssets()
    is ObtainTrialResponse -> asset.toAssetResult()
    is ObtainAnonTrialResponse -> asset.toAssetResult()
    else -> Result.failure(IllegalStateException("response type unsupported"))
  }
}

/**
 * Wrapping the single asset reuses the empty-list failure and the per-asset handling below.
 */
private fun EncodedAsset.toAssetResult(): Result<List<LicenseJson>> {
  return listOfNotNull(this).decodeAssets()
}

/**
 * An empty collection fails, but assets that fail to decode are logged and dropped. With three
 * assets and one bad, the result is success with two; if all fail, it is success with an empty
 * list.
 */
private fun Collection<EncodedAsset>.decodeAssets(): Result<List<LicenseJson>> {
  return if (isEmpty()) {
    Result.failure(RuntimeException("no asset found in response"))
  }
  else {
    mapNotNull { licenseToken ->
      decodeAsset(licenseToken)
        .getOrElse { exception ->
          logger.error("ignoring asset, failed to process it with '$exception'")
          null
        }
    }
      .let {
        Result.success(it)
      }
  }
}

/**
 * runCatching turns any exception, including the require and check failures, into a failed Result.
 */
private fun decodeAsset(asset: EncodedAsset): Result<LicenseJson> {
  return asset.runCatching {
    val licenseKey = requireNotNull(asset.decode().licenseKey) { "no license key found in asset $asset" }
    val jwt = extractJwtFromLicenseKey(licenseKey)
    val decoded = i.X(0x45C772F9130CL, null).X('\u0000', '\u5f29', q.X(jwt), 0xB87DB442.toInt())
    // The decoded value must be a q whose X() returns a String, or decoding fails with the asset
    // in the message.
    LicenseJson(checkNotNull((decoded as? q)?.X() as? String) { "failed to decode license $asset" }
      .also { decodedLicense ->
        logger.debug { "Got raw decoded license from asset:\n$decodedLicense" }
      })
  }
}

/**
 * Expects exactly four dash-separated parts and drops the first: "a-b-c-d" gives "b-c-d".
 */
fun extractJwtFromLicenseKey(licenseKey: String): String =
  licenseKey.split(licenseKeySeparator)
    .also {
      check(it.size == 4) { "failed to decode license, found ${it.size} parts instead of 4" }
    }
    .let { it.subList(1, it.size) }
    .joinToString(licenseKeySeparator)

private fun encodeVersion(version: String): Int {
  // Any suffix after a dash is cut and any non-numeric part becomes 0: "1.2.3-beta" gives 1, 2, 3.
  val (major, minor, patch) = version.split(".").map { it.split("-").first().toIntOrNull() ?: 0 }
  check(major == 1) { "major should not be different from 1" }
  check(minor <= 9999) { "minor cannot exceed 4 digits" }
  check(patch <= 9999) { "patch cannot exceed 4 digits" }
  // The four-digit limits keep the fields from overlapping: 1.2.3 gives 100000000 + 20000 + 3 =
  // 100020003.
  return major * 100000000 + minor * 10000 + patch
}

/**
 * Created on first use.
 */
private val logger: KLogger by lazy { KLoggers.logger(loggerNameFromSource {}) }
