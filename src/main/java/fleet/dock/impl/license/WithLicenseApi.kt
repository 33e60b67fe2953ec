package fleet.dock.impl.license

import fleet.dock.connectors.BaseLicenseRequest
import fleet.dock.connectors.licenseJson
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

suspend fun withLicenseApi(body: suspend CoroutineScope.() -> Unit) {
  val licensesCache = ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>()
  // Drops the cached license of a request that arrives in its serialized JSON form.
  val cacheEvictor: suspend (String) -> Unit = { serializedRequest ->
    val request = licenseJson.decodeFromString(BaseLicenseRequest.serializer(), serializedRequest)
    licensesCache.remove(request)
  }
  // Returns a function rather than a value, so fetchLicense runs only when that function is
  // called.
  val cacheValueFor: (BaseLicenseRequest) -> () -> CacheValue = { request ->
    { CacheValue(fetchLicense(request)) }
  }
  // The body runs inside coroutineScope, so this call returns only after the body and every
  // coroutine it launches finish, and a failure in one cancels the rest.
  coroutineScope {
    body()
  }
}

private val logger: KLogger by lazy { KLoggers.logger(loggerNameFromSource {}) }
