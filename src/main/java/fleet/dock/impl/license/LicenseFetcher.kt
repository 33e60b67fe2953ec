/*
 * Runs a blocking license request on the IO dispatcher within a supervisor coroutine scope and
 * hands back its eventual CacheValue as a Deferred.
 */
package fleet.dock.impl.license

import fleet.dock.connectors.BaseLicenseRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

/**
 * As a function type, an instance can be passed wherever a request-to-Deferred factory is
 * expected.
 */
internal class LicenseFetcher(private val supervisor: CoroutineScope,
                              private val request: BaseLicenseRequest) : (BaseLicenseRequest) -> Deferred<CacheValue> {
  override fun invoke(p1: BaseLicenseRequest): Deferred<CacheValue> {
    return supervisor.async {
      // runInterruptible lets cancelling the Deferred interrupt the blocked IO thread instead of
      // waiting for the request to finish.
      runInterruptible(Dispatchers.IO, licenseRequestBlock(request))
    }
  }
}
