package fleet.dock.impl

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * The dock started the way a user starts it: the bootstrap's main in a subprocess, with [userHome]
 * as its user home (a new temporary one, deleted on close, unless given) and the built distribution.
 * `--dockPort 0` is added unless [args] name a port; its environment sets a proxy the way a user's
 * shell does (`http_proxy` at a closed local port, `no_proxy` naming loopback) in place of any
 * other proxy variables. Unless [awaitApi] is false, waits for the address and token files; [get]
 * and [post] then call the API with the token.
 */
class DockProcess(
  userHome: Path? = null,
  args: List<String> = emptyList(),
  awaitApi: Boolean = true,
) : AutoCloseable {
  private val ownHome = userHome == null
  val userHome: Path = userHome ?: Files.createTempDirectory("dock-home")
  val addressFile: Path = this.userHome.resolve("caches/dock.address")
  val tokenFile: Path = this.userHome.resolve("caches/dock.csrftoken")
  private val outputFile: Path = Files.createTempFile("dock-output", ".txt")
  val process: Process = ProcessBuilder(
    listOf(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"),
      "-Ddock.userHome=${this.userHome}",
      "-Ddock.distribution=${System.getProperty("dock.distribution")}",
      "fleet.dock.bootstrap.MainKt",
    ) + (if ("--dockPort" in args) args else listOf("--dockPort", "0") + args)
  ).apply {
    // loopback calls between docks must bypass the proxy, or they meet the closed port
    environment().keys.removeIf { it.lowercase().endsWith("_proxy") }
    environment() += mapOf("http_proxy" to "http://127.0.0.1:$closedPort", "no_proxy" to "127.0.0.1,localhost")
  }.redirectErrorStream(true).redirectOutput(outputFile.toFile()).start()

  private companion object {
    val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
  }

  lateinit var address: String
  lateinit var token: String
  private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build()

  init {
    if (awaitApi) awaitApi()
  }

  /** What the process printed so far. */
  fun output(): String = outputFile.readText()

  /** Waits (60 s at most) until the address file holds an address other than [staleAddress] and the token file a token. */
  fun awaitApi(staleAddress: String? = null) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
    while (true) {
      val address = read(addressFile)
      val token = read(tokenFile)
      if (address.isNotEmpty() && address != staleAddress && token.isNotEmpty()) {
        this.address = address
        this.token = token
        return
      }
      check(process.isAlive) { "the dock ended before its API was up:\n${output()}" }
      check(System.nanoTime() < deadline) { "the dock API was not up within 60 s:\n${output()}" }
      Thread.sleep(100)
    }
  }

  private fun read(file: Path): String = runCatching { if (file.exists()) file.readText().trim() else "" }.getOrDefault("")

  fun request(method: String, path: String, body: String? = null,
              headers: Map<String, String> = mapOf("Fleet-CSRF-Token" to token)): HttpResponse<String> {
    val request = HttpRequest.newBuilder(URI("http://$address$path")).timeout(Duration.ofSeconds(30))
      .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
    headers.forEach(request::header)
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
  }

  fun get(path: String): HttpResponse<String> = request("GET", path)

  fun post(path: String, body: String = ""): HttpResponse<String> = request("POST", path, body)

  /** Asks the dock to quit, waits for the process (killing it after 30 s) and deletes the user home if it made it. */
  override fun close() {
    if (process.isAlive && ::address.isInitialized) runCatching { post("/quit") }
    if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(10, TimeUnit.SECONDS)
    Files.deleteIfExists(outputFile)
    if (ownHome) this.userHome.toFile().deleteRecursively()
  }
}
