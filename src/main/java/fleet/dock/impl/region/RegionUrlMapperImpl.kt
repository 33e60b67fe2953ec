/*
 * Provides a resource that rewrites URLs for the selected region. regionUrlMapper runs
 * RegionUrlMapperBlock under a supervisor and cancels leftover child coroutines once the use ends.
 * loadMappings fetches a JSON list of one-entry objects and turns it into ordered (from, to)
 * pairs. applyMapping rewrites a URL with the first pair whose key it contains.
 */
package fleet.dock.impl.region

import fleet.dock.connectors.region.Regions
import fleet.util.async.Resource
import fleet.util.async.resource
import fleet.util.async.withSupervisor
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal object RegionUrlMapperImpl {
    val logger: KLogger = KLoggers.logger(RegionUrlMapperImpl::class)

}

internal const val CONFIG_URL_DEFAULT = "https://www.vendor.example/config/ResourceMapping.json"

internal val CONFIG_URL_TABLE = mapOf(
  Regions.china.externalId to "https://www.vendor-cn.example/config/ResourceMapping.json",
)

/**
 * The mapper loads the mappings for the selected region and refreshes them (RegionUrlMapperBlock);
 * a failed load keeps the last mappings, and an unmatched URL passes through unchanged.
 */
fun regionUrlMapper(
  selectedRegion: StateFlow<String>,
  httpClientFactory: suspend () -> HttpClient,
): Resource<suspend (url: String) -> String> =
  resource { _, consumer ->
    withSupervisor {
      RegionUrlMapperBlock(consumer, httpClientFactory, selectedRegion)(this, this)
      // The shared mappings flow keeps a coroutine in this scope; it ends with the use.
      coroutineContext.cancelChildren()
    }
  }

internal fun applyMapping(mapping: List<Pair<String, String>>, url: String): String? {
  for ((from, to) in mapping) {
    val idx = url.indexOf(from, ignoreCase = true)
    if (idx >= 0) {
      val prefix = url.substring(0, idx)
      val suffix = url.substring(idx + from.length)
      return prefix + to + suffix
    }
  }
  return null
}

internal suspend fun loadMappings(httpClient: HttpClient, configUrl: String): List<Pair<String, String>> {
  val response = httpClient.get(configUrl) {
    // With this set, a non-2xx response throws before any body is parsed.
    expectSuccess = true
  }
  // Objects with zero or more than one entry are dropped, so each kept element is exactly one pair
  // and file order is preserved.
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
