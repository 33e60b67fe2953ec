/*
 * Tests the licence API the dock offers ships. withLicenseApi puts a licence fetcher, a cache
 * evictor and the URL mapper into the context. Requests are JSON strings in licenseJson's
 * encoding, and each fetch gives a Result. The licence server client rejects every request form,
 * so the tests check that each form reaches it and gets its own error message. They also check
 * that failures are not cached, that the version rule is applied before the server is asked, and
 * that the evictor removes only the entry for its own request.
 */
package fleet.dock.impl.license

import fleet.dock.connectors.BaseLicenseRequest
import fleet.dock.connectors.licenseCacheEvictorKey
import fleet.dock.connectors.licenseFetcherKey
import fleet.dock.connectors.licenseJson
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LicenseTest {
  /**
   * The fetcher and the evictor both take requests as JSON text, so requests are encoded as they
   * would be sent.
   */
  private fun json(request: BaseLicenseRequest) = licenseJson.encodeToString(BaseLicenseRequest.serializer(), request)

  @Test
  fun `ships fetch licences through the context and get the server's refusal, which is not served again`() = runBlocking<Unit> {
    val mapper: suspend (String) -> String = { it }
    withTimeout(30.seconds) {
      withLicenseApi(mapper) {
        assertSame(mapper, FleetMachineIdProvider.urlMapper)
        val fetch = coroutineContext[licenseFetcherKey]!!.value
        assertNotNull(coroutineContext[licenseCacheEvictorKey])
        val request = json(BaseLicenseRequest.LicenseRequest("user", "FL", "1.45.3-rc", "ultimate", 1_700_000_000_000L))

        // The fetch reports the server's refusal as a failed Result rather than throwing.
        val first = fetch(request).exceptionOrNull()!!
        assertEquals("licence server is not available: no licence for FL", first.message)
        // a failure is not served from the cache: the next fetch asks the server again
        assertNotSame(first, fetch(request).exceptionOrNull())

        val trial = fetch(json(BaseLicenseRequest.TrialLicenseRequest("user", "FL", "1.0.0", "ultimate", 0L)))
        assertEquals("licence server is not available: no trial licence for FL", trial.exceptionOrNull()?.message)
        val anonymous = fetch(json(BaseLicenseRequest.AnonymousTrialLicenseRequest("FL", "1.2.3", "ultimate", 0L)))
        assertEquals("licence server is not available: no anonymous trial licence for FL", anonymous.exceptionOrNull()?.message)

        // versions other than 1.x.y are refused before the server is asked
        val wrongMajor = json(BaseLicenseRequest.LicenseRequest("user", "FL", "2.0.0", "ultimate", 0L))
        // A refusal may be thrown or returned as a failed Result; the check accepts either.
        val refusal = runCatching { fetch(wrongMajor) }.let { it.exceptionOrNull() ?: it.getOrThrow().exceptionOrNull() }
        assertEquals("major should not be different from 1", refusal?.message)
      }
    }
  }

  @Test
  fun `the evictor drops the entry of its request only`() = runBlocking<Unit> {
    val cache = ConcurrentHashMap<BaseLicenseRequest, Deferred<CacheValue>>()
    val kept = BaseLicenseRequest.TrialLicenseRequest("user", "FL", "1.0.0", "ultimate", 0L)
    val evicted = BaseLicenseRequest.LicenseRequest("user", "FL", "1.0.0", "ultimate", 0L)
    cache[kept] = CompletableDeferred()
    cache[evicted] = CompletableDeferred()
    // The evictor decodes the JSON request and removes only its own cache entry, leaving the trial
    // entry with otherwise equal fields.
    cacheEvictorContextElement(cache)(json(evicted))
    assertEquals(setOf<BaseLicenseRequest>(kept), cache.keys)
  }

  @Test
  fun `the jwt is the last three of exactly four key parts`() {
    // A key with four dash-separated parts gives the last three joined with dashes; three parts
    // fail.
    assertEquals("header-payload-signature", extractJwtFromLicenseKey("KEY-header-payload-signature"))
    assertTrue(assertFailsWith<IllegalStateException> { extractJwtFromLicenseKey("a-b-c") }.message!!.startsWith("failed to decode license"))
  }
}
