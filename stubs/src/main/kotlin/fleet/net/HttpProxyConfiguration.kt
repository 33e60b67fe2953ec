// Stand-in for the library's proxy configuration of the dock's HTTP client.
//
// The proxy map (the `proxy` object of the print-env `shell-env` output, or the dock's fallback)
// has three keys, each optional:
//   "http_proxy":  URL of an HTTP proxy, e.g. "http://127.0.0.1:3128", for http URLs, and for https
//                  URLs when "https_proxy" is not set;
//   "https_proxy": URL of the HTTP proxy for https URLs;
//   "no_proxy":    comma-separated host names or domain suffixes reached directly, "*" for all.
// Each request of the dock's HTTP client picks its proxy by these keys (this class is the client's
// ProxySelector); no proxy for its URL means a direct connection. Other keys are ignored.
package fleet.net

import io.ktor.http.Url
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

class HttpProxyConfiguration(val proxyUrl: Url?, val httpsProxyUrl: Url?, val noProxy: List<String>) : ProxySelector() {
  override fun select(uri: URI): List<Proxy> {
    val host = uri.host.orEmpty().lowercase()
    val proxy = when {
      noProxy.any { it == "*" || host == it || host.endsWith(".$it") } -> null
      uri.scheme == "https" -> httpsProxyUrl ?: proxyUrl
      else -> proxyUrl
    }
    return listOf(proxy?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress(it.host, it.port)) } ?: Proxy.NO_PROXY)
  }

  override fun connectFailed(uri: URI?, address: SocketAddress?, exception: IOException?) {}

  companion object {
    fun readFromSettings(settings: Map<String, String>): HttpProxyConfiguration {
      fun url(key: String) = settings[key]?.takeIf { it.isNotBlank() }?.let { Url(it) }
      val noProxy = settings["no_proxy"].orEmpty().split(',').map { it.trim().trimStart('.').lowercase() }
      return HttpProxyConfiguration(url("http_proxy"), url("https_proxy"), noProxy.filter { it.isNotEmpty() })
    }
  }
}
