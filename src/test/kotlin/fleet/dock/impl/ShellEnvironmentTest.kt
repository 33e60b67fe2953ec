/*
 * Checks how the dock reads the environment from a print-env executable and turns its proxy
 * entries into the HTTP client's proxy. Small sh scripts in a temp dir play the print-env program:
 * one that succeeds, some that fail, print garbage or hang, and one at bin/printenv inside a
 * distribution layout. A local HttpServer acts as the proxy and records the URLs it receives. A
 * ProxySelectorProvider subclass, found through META-INF/services, feeds fixed answers to
 * ProxySelectorProvider.findProxy.
 */
package fleet.dock.impl

import com.jetbrains.proxy.core.ProxySelectorProvider
import com.sun.net.httpserver.HttpServer
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.network.createTrustManager
import fleet.net.HttpClientApi
import fleet.net.withHttpClientApi
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class ShellEnvironmentTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Each script is an executable sh file under the temp dir. Parent directories are created, so
   * names such as bin/printenv work.
   */
  private fun script(name: String, body: String): Path =
    dir.resolve(name).apply {
      parent.createDirectories()
      writeText("#!/bin/sh\n$body\n")
      toFile().setExecutable(true)
    }

  @Test
  fun `print-env output gives the environment and the proxy that configures the HTTP client`() = runBlocking<Unit> {
    val requests = CopyOnWriteArrayList<String>()
    // Port 0 lets the OS pick a free port. The handler records each request target and answers
    // "from proxy".
    val proxyServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        requests.add(exchange.requestURI.toString())
        val body = "from proxy".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    try {
      val proxyUrl = "http://127.0.0.1:${proxyServer.address.port}"
      // The proxy map holds a null entry so the test can show that entries without a value are
      // dropped further on.
      val output = """{"env":{"SHELL_ONLY":"yes"},"proxy":{"http_proxy":"$proxyUrl","no_proxy":null}}"""
      // `$*` joins the script's args, so it exits 2 unless it was called with exactly the single
      // arg shell-env.
      script("bin/printenv", "[ \"$*\" = shell-env ] || exit 2\necho '$output'")
      withTimeout(30.seconds) {
        // loadShellEnvironment keeps the null entry that withShellEnvironment later drops.
        assertEquals(ShellEnv(mapOf("SHELL_ONLY" to "yes"), mapOf("http_proxy" to proxyUrl, "no_proxy" to null)),
                     loadShellEnvironment(dir.resolve("bin/printenv")))

        // The layout is rooted at the temp dir, so bin/printenv there is the program that gets
        // run.
        withShellEnvironment(FleetDistributionLayout(dir)) { environ, proxy ->
          assertEquals(mapOf("SHELL_ONLY" to "yes"), environ.await())
          // entries without a value are dropped
          assertEquals(mapOf("http_proxy" to proxyUrl), proxy.await())
          // the client is built from the proxy map as HttpClientStartup builds it
          withHttpClientApi({ coroutineScope { with(ProxyConfigurationLoader) { load(proxy) } } }, { createTrustManager() }) { configuration, _ ->
            assertEquals(proxyUrl, configuration.proxyUrl.toString())
            // The target host and port are never contacted directly; the answer comes from the
            // recording proxy.
            assertEquals("from proxy", coroutineContext[HttpClientApi]!!.httpClient().get("http://127.0.0.2:9/licence").bodyAsText())
          }
        }
        // A proxied request line carries the absolute URL, which is what the proxy recorded, and
        // it recorded it once.
        assertEquals(listOf("http://127.0.0.2:9/licence"), requests)

        // A failed proxy deferred makes load throw the same exception.
        val failed = CompletableDeferred<Map<String, String>>().apply { completeExceptionally(IllegalStateException("no proxy map")) }
        assertEquals("no proxy map", assertFailsWith<IllegalStateException> { with(ProxyConfigurationLoader) { load(failed) } }.message)
      }
    }
    finally {
      proxyServer.stop(0)
    }
  }

  @Test
  fun `failing, undecodable and timed-out print-env fall back to the JVM environment`() = runBlocking<Unit> {
    withTimeout(30.seconds) {
      // A non-zero exit rejects even valid JSON, and output that is not JSON is rejected too; both
      // give the JVM environment and no proxy map.
      for (file in listOf(script("fails", "echo '{\"env\":{\"A\":\"1\"},\"proxy\":null}'; exit 3"), script("garbage", "echo not json"))) {
        assertEquals(ShellEnv(System.getenv(), null), loadShellEnvironment(file))
      }
      val sleeper = script("sleeps", "exec sleep 20")
      val started = System.nanoTime()
      // With a 1 s timeout against a 20 s sleep, the call must return well before 10 s.
      assertEquals(ShellEnv(System.getenv(), null), loadShellEnvironment(sleeper, 1.seconds))
      assertTrue(System.nanoTime() - started < 10_000_000_000L, "the timeout was not kept")

      // This overwrites bin/printenv with a script that fails, so the layout-based path falls back
      // as well, with an empty proxy map rather than null.
      script("bin/printenv", "exit 1")
      withShellEnvironment(FleetDistributionLayout(dir)) { environ, proxy ->
        assertEquals(System.getenv(), environ.await())
        assertEquals(emptyMap(), proxy.await())
      }
    }
  }

  @Test
  fun `findProxy prefers an HTTP proxy over a direct connection`() {
    // a secret whose three parts are all zero
    val secret = 0x234a4132a298L
    // The mixed.test selector lists NO_PROXY before the HTTP proxy, and the HTTP one is expected.
    assertEquals(TestProxySelectorProvider.http, ProxySelectorProvider.findProxy(secret, URL("http://mixed.test/x")))
    assertEquals(Proxy.NO_PROXY, ProxySelectorProvider.findProxy(secret, URL("http://direct.test/x")))
    // No proxies at all gives null rather than NO_PROXY.
    assertNull(ProxySelectorProvider.findProxy(secret, URL("http://none.test/x")))
  }
}

/**
 * Registered in META-INF/services: a direct connection and an HTTP proxy for mixed.test, only a
 * direct one for direct.test, nothing for other hosts.
 */
class TestProxySelectorProvider : ProxySelectorProvider() {
  /**
   * The answers depend only on the host, so the scheme and path of the URL do not matter.
   */
  override fun proxySelector(): ProxySelector = object : ProxySelector() {
    override fun select(uri: URI): List<Proxy> = when (uri.host) {
      "mixed.test" -> listOf(Proxy.NO_PROXY, http)
      "direct.test" -> listOf(Proxy.NO_PROXY)
      else -> emptyList()
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: java.io.IOException?) {}
  }

  companion object {
    /**
     * createUnresolved skips any name lookup. The proxy is only compared, never used.
     */
    val http = Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 3128))
  }
}
