/*
 * Tests URL mapping by region. regionUrlMapper loads a mapping list for the region currently
 * selected in a StateFlow, then rewrites URLs whose prefix is mapped. One local HTTP server
 * answers for every mapping config host, because a client interceptor sends each request there
 * with the original host in front of the path. The China host fails until chinaAnswers is set,
 * which lets the test check that a failed load keeps the last mappings and that a later retry
 * replaces them.
 */
package fleet.dock.impl.region

import com.sun.net.httpserver.HttpServer
import fleet.dock.connectors.region.Regions
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RegionUrlMappingTest {
  @Test
  fun `urls are mapped with the selected region's mappings and a failed load keeps the last ones`() = runBlocking<Unit> {
    val chinaAnswers = AtomicBoolean(false)
    val chinaFailures = AtomicInteger()
    // stands in for both mapping config servers; the client's interceptor sends it every request,
    // with the original host as the first path segment
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        val china = exchange.requestURI.path.startsWith("/www.vendor-cn.example/")
        // Counts only failed China loads, so the test can wait until a failed load has really
        // happened.
        if (china && !chinaAnswers.get()) chinaFailures.incrementAndGet()
        val (status, body) = when {
          !china -> 200 to """[{"https://downloads.example/": "https://mirror-a.example/"}]"""
          chinaAnswers.get() -> 200 to """[{"https://downloads.example/": "https://mirror-cn.example/"}]"""
          else -> 500 to "down"
        }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
      }
      start()
    }
    val client = HttpClient(CIO)
    client.plugin(HttpSend).intercept { request ->
      val host = request.url.host
      request.url.protocol = URLProtocol.HTTP
      request.url.host = "127.0.0.1"
      request.url.port = server.address.port
      request.url.encodedPath = "/$host${request.url.encodedPath}"
      execute(request)
    }
    val region = MutableStateFlow("default")
    val file = "https://downloads.example/ship.jar"
    try {
      withTimeout(30.seconds) {
        regionUrlMapper(region) { client }.use { map ->
          assertEquals("https://mirror-a.example/ship.jar", map(file))
          // A URL that matches no mapped prefix comes back unchanged.
          assertEquals("https://elsewhere.example/ship.jar", map("https://elsewhere.example/ship.jar"))

          region.value = Regions.china.externalId
          // Waits for the China load to fail, so the next check sees the mapping that remains
          // after a failure.
          while (chinaFailures.get() == 0) delay(20)
          assertEquals("https://mirror-a.example/ship.jar", map(file))

          // the failed load is retried and its mappings replace the last ones
          chinaAnswers.set(true)
          // Polls until a retried load succeeds; the timeout fails the test if that never happens.
          while (map(file) != "https://mirror-cn.example/ship.jar") delay(50)
        }
      }
    }
    finally {
      client.close()
      server.stop(0)
    }
  }
}
