/*
 * Rewrites a URL with the current list of string pairs from a shared flow, falling back to the
 * unchanged URL when applyMapping returns null.
 */
package fleet.dock.impl.region

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

internal class UrlMapper(
  private val mappingsFlow: SharedFlow<List<Pair<String, String>>>
) {
  suspend operator fun invoke(url: String): String {
    // Read again on every call, so each call may see a newer list; suspends until the flow
    // supplies one.
    val mappings = mappingsFlow.first()
    applyMapping(mappings, url)?.let { mapped ->
      if (RegionUrlMapperImpl.logger.isTraceEnabled) {
        RegionUrlMapperImpl.logger.trace("Url [$url] mapped to [$mapped]")
      }
      return mapped
    }

    if (RegionUrlMapperImpl.logger.isTraceEnabled) {
      RegionUrlMapperImpl.logger.trace("Url [$url] is not affected")
    }
    return url
  }
}

// The mapper RegionUrlMapperBlock hands over: each call maps the URL with the latest shared mappings.
internal fun mapper(mappingsFlow: SharedFlow<List<Pair<String, String>>>): suspend (String) -> String = UrlMapper(mappingsFlow)::invoke
