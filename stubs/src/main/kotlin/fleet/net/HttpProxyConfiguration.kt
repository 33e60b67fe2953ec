// Stand-in for the library's proxy configuration of the dock's HTTP client.
//
// The proxy map (the `proxy` object of the print-env `shell-env` output, or the dock's fallback)
// has one key:
//   "http_proxy": URL of an HTTP proxy, e.g. "http://127.0.0.1:3128". Every request of the dock's
//                 HTTP client goes through it. An absent or blank value means a direct connection.
// Other keys are ignored.
package fleet.net

import io.ktor.http.Url

class HttpProxyConfiguration(val proxyUrl: Url?) {
  companion object {
    fun readFromSettings(settings: Map<String, String>): HttpProxyConfiguration =
      HttpProxyConfiguration(settings["http_proxy"]?.takeIf { it.isNotBlank() }?.let { Url(it) })
  }
}
