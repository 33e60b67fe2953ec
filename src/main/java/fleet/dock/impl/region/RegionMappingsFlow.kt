package fleet.dock.impl.region

import fleet.util.async.catching
import io.ktor.client.HttpClient
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive

internal suspend fun ProducerScope<List<Pair<String, String>>>.mappingsFlow(httpClient: HttpClient, region: String) {
  while (currentCoroutineContext().isActive) {
    // Regions missing from the table fall back to the global mapping file.
    val url = CONFIG_URL_TABLE[region] ?: CONFIG_URL_DEFAULT
    RegionUrlMapperImpl.logger.trace { "Loading url mappings for region [$region] from $url" }
    val mappings = catching { fetchMappings(httpClient, url) }.getOrElse { e ->
      RegionUrlMapperImpl.logger.warn(e) { "Failed to fetch url mappings from $url, will retry" }
      // short pause before retrying a failed fetch
      delay(2000L)
      // Skips the send, so collectors keep the last delivered mappings until a fetch succeeds.
      null
    } ?: continue
    send(mappings)
    // refresh the mappings every two minutes
    delay(120000L)
  }
}

// The channelFlow block RegionUrlMapperBlock shares: mappings for the selected region, loaded again
// whenever the selection changes.
internal fun mappingsFlow(
  httpClientFactory: suspend () -> HttpClient,
  selectedRegion: StateFlow<String>,
): suspend ProducerScope<List<Pair<String, String>>>.() -> Unit = {
  val httpClient = httpClientFactory()
  selectedRegion.collectLatest { region -> mappingsFlow(httpClient, region) }
}
