// Stand-in for the library's HTTP client API: a ktor client on the JDK's HTTP client, whose proxy
// selector is the proxy configuration (see HttpProxyConfiguration.kt: it reads the http_proxy,
// https_proxy and no_proxy keys) and whose TLS context trusts what the trust manager trusts, kept
// in the coroutine context.
package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

interface HttpClientApi : CoroutineContext.Element {
  companion object : CoroutineContext.Key<HttpClientApi>

  override val key: CoroutineContext.Key<*> get() = HttpClientApi

  fun httpClient(): HttpClient
}

/**
 * Builds the client from the provided proxy configuration and trust manager, runs body with the client's
 * HttpClientApi in the coroutine context and closes the client when body ends.
 */
suspend fun <T> withHttpClientApi(
  proxyProvider: suspend () -> HttpProxyConfiguration,
  trustManagerProvider: suspend () -> TrustManager,
  body: suspend CoroutineScope.(proxy: HttpProxyConfiguration, trustManager: TrustManager) -> T,
): T {
  val configuration = proxyProvider()
  val trustManager = trustManagerProvider()
  val client = HttpClient(Java) {
    engine {
      config {
        proxy(configuration)
        sslContext(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) })
      }
    }
  }
  return client.use {
    val api = object : HttpClientApi {
      override fun httpClient(): HttpClient = client
    }
    withContext(api) {
      body(configuration, trustManager)
    }
  }
}

/**
 * The body of a GET on url; a status other than 2xx throws.
 */
suspend fun HttpClient.downloadFile(url: String): ByteArray =
  get(url) { expectSuccess = true }.body()
