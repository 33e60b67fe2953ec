package fleet.dock.impl.region

import fleet.dock.connectors.region.Regions
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.util.async.withSupervisor
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private const val CONFIG_URL_DEFAULT = "https://www.vendor.example/config/ResourceMapping.json"

private val CONFIG_URL_TABLE = mapOf(
  Regions.china.externalId to "https://www.vendor-cn.example/config/ResourceMapping.json",
)

private const val EXPIRATION_MS = 120_000L

fun regionUrlMapper(
  selectedRegion: StateFlow<String>,
  httpClientFactory: suspend () -> HttpClient,
): Resource<suspend (url: String) -> String> =
  resource { _, consumer ->
    withSupervisor {
      var loadedRegion: String? = null
      var loadedAt = 0L
      var mappings: List<Pair<String, String>> = emptyList()
      consumer { url ->
        val region = selectedRegion.value
        val now = System.currentTimeMillis()
        // reload the mapping configuration when the region changes or the loaded one has expired
        if (region != loadedRegion || now - loadedAt > EXPIRATION_MS) {
          val configUrl = CONFIG_URL_TABLE[region] ?: CONFIG_URL_DEFAULT
          mappings = try {
            loadMappings(httpClientFactory(), configUrl)
          }
          catch (exc: Exception) {
            // On failure the previous mappings stay in use, and the region and time are still
            // recorded, so no retry happens until the region changes or the entry expires.
            mappings
          }
          loadedRegion = region
          loadedAt = now
        }
        // Unmatched URLs pass through unchanged.
        applyMapping(mappings, url) ?: url
      }
    }
  }

private fun applyMapping(mapping: List<Pair<String, String>>, url: String): String? {
  for ((from, to) in mapping) {
    val idx = url.indexOf(from, ignoreCase = true)
    if (idx >= 0) {
      val end = url.substring(0, idx)
      val start = url.substring(idx + from.length)
      return end + to + start
    }
  }
  return null
}

private suspend fun loadMappings(httpClient: HttpClient, configUrl: String): List<Pair<String, String>> {
  val response = httpClient.get(configUrl) {
    expectSuccess = true
  }
  return Json.decodeFromString(
    ListSerializer(
      MapSerializer(String.serializer(), String.serializer())),
    response.bodyAsText(),
  ).mapNotNull { mapping ->
    mapping.entries.singleOrNull()?.let { it.key to it.value }
  }.also {
    RegionUrlMapperImpl.logger.trace { "Loaded mappings: $it" }
  }
}
