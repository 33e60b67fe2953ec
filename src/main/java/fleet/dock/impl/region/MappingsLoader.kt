package fleet.dock.impl.region

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope

/**
 * Passes the client and URL straight to loadMappings and returns its list unchanged.
 */
suspend fun CoroutineScope.fetchMappings(httpClient: HttpClient, configUrl: String): List<Pair<String, String>> {
  return loadMappings(httpClient, configUrl)
}
