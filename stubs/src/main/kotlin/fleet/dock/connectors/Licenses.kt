// Stand-in for the dock connectors (fleet.dock.connectors): the licence requests ships send to the
// dock, the licences it answers with, and the context keys of the dock's licence fetcher.
package fleet.dock.connectors

import fleet.dock.api.DockContextElement
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
sealed class BaseLicenseRequest {
  @Serializable
  data class AnonymousTrialLicenseRequest(
    val productCode: String,
    val shipVersion: String,
    val edition: String,
    val buildDateEpochMillis: Long,
  ) : BaseLicenseRequest()

  @Serializable
  data class LicenseRequest(
    val userId: String,
    val productCode: String,
    val shipVersion: String,
    val edition: String,
    val buildDateEpochMillis: Long,
  ) : BaseLicenseRequest()

  @Serializable
  data class TrialLicenseRequest(
    val userId: String,
    val productCode: String,
    val shipVersion: String,
    val edition: String,
    val buildDateEpochMillis: Long,
  ) : BaseLicenseRequest()
}

/**
 * One decoded licence, as JSON text.
 */
@Serializable
data class LicenseJson(val value: String)

@Serializable
data class LicenseJsons(val licenses: List<LicenseJson>)

/**
 * The JSON of licence requests and answers.
 */
val licenseJson: Json = Json

/**
 * Fetches a licence: the request as JSON -> the licences (LicenseJsons) as JSON, or the failure.
 */
val licenseFetcherKey = DockContextElement.Key<suspend (String) -> Result<String>>("licenseFetcher")

/**
 * Drops the cached licence of a request given as JSON.
 */
val licenseCacheEvictorKey = DockContextElement.Key<suspend (String) -> Unit>("licenseCacheEvictor")
