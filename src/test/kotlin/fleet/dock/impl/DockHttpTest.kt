package fleet.dock.impl

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * The HTTP API through a dock started as a subprocess, and the
 * exclusivity rules a second start rests on. One dock serves the tests that can share it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DockHttpTest {
  /**
   * The dock starts lazily, on the first test that reads `dock`, so tests that build their own
   * DockProcess don't need it to be running.
   */
  private val sharedDock = lazy { DockProcess() }
  private val dock by sharedDock

  @AfterAll
  fun stopDock() {
    // Reading `dock` here without the check would start a subprocess just to close it when no test
    // used the shared dock.
    if (sharedDock.isInitialized()) dock.close()
  }

  private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

  /**
   * The status is asserted before the body is parsed, so a refused or failed call shows up as a
   * status mismatch rather than as a JSON parse error.
   */
  private fun ships(): JsonObject = dock.get("/ships").also { assertEquals(200, it.statusCode()) }.body().let(::json)

  /**
   * getValue throws if the key is absent, and `content` gives the primitive's text without JSON
   * quotes.
   */
  private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

  // the args a workspace ship was launched with
  private fun args(ship: JsonObject): List<String>? =
    json(ship.string("shipParams"))["args"]?.jsonArray?.map { it.jsonPrimitive.content }

  /**
   * The descriptor is the dock's own default one, fetched first. shipParams is sent as a JSON
   * string rather than an object, and args() parses that string back, so a launch with "x" reads
   * back as listOf("x").
   */
  private fun launch(id: String, arg: String) = dock.post("/ships/launch", buildJsonObject {
    put("shipId", id)
    put("descriptor", Json.parseToJsonElement(dock.get("/shipDescriptor").body()))
    put("shipType", "workspaceServer")
    put("shipParams", """{"type":"WorkspaceArgs","args":["$arg"]}""")
  }.toString())

  /**
   * Polls every 100 ms for up to 30 s. The condition is evaluated before the deadline check, so a
   * condition that turns true on the last poll still passes; otherwise check throws
   * IllegalStateException naming `what`.
   */
  private fun eventually(what: String, condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    while (!condition()) {
      check(System.nanoTime() < deadline) { "timed out waiting for $what" }
      Thread.sleep(100)
    }
  }

  @Test
  fun `the dock starts, announces its API, logs and launches the default workspace`() {
    // The API listens on IPv4 loopback on a port the OS picked, because DockProcess passes
    // `--dockPort 0`.
    assertTrue(Regex("""127\.0\.0\.1:\d+""").matches(dock.address), dock.address)
    assertTrue("Dock HTTP Api listening to ${dock.address}" in dock.output(), dock.output())
    assertTrue(dock.userHome.resolve("logs/dock.log").readText().isNotBlank())
    // The default workspace carries the args the dock itself was started with (`--dockPort 0` from
    // DockProcess). single fails if no ship or more than one ship matches.
    val default = ships().values.map { it.jsonObject }.single { args(it) == listOf("--dockPort", "0") }
    assertEquals("workspaceServer", default.string("shipType"))
  }

  @Test
  fun `requests without the token or with an Origin header are refused`() {
    // An empty header map replaces the default one, which holds the token, so these requests carry
    // no token at all.
    assertEquals(403, dock.request("GET", "/ships", headers = emptyMap()).statusCode())
    assertEquals(403, dock.request("POST", "/quit", "", emptyMap()).statusCode())
    // The token is valid here, so the refusal comes from the Origin header alone.
    val withOrigin = mapOf("Fleet-CSRF-Token" to dock.token, "Origin" to "http://127.0.0.1")
    assertEquals(403, dock.request("GET", "/ships", headers = withOrigin).statusCode())
    assertEquals(403, dock.request("POST", "/quit", "", withOrigin).statusCode())
    // the refused quits left the dock running
    assertEquals(200, dock.get("/ships").statusCode())
  }

  @Test
  fun `ships are listed and inspected, an unknown id is not found`() {
    // Each entry's key is the ship id and its value the listed ship, which must repeat that id
    // under "id".
    val (id, listed) = ships().entries.first { args(it.value.jsonObject) == listOf("--dockPort", "0") }
    assertEquals(id, listed.jsonObject.string("id"))
    val one = dock.get("/ships/$id")
    assertEquals(200, one.statusCode())
    assertEquals(id, json(one.body()).string("shipId"))
    val descriptor = dock.get("/ships/$id/descriptor")
    assertEquals(200, descriptor.statusCode())
    assertEquals("workspace", json(descriptor.body()).string("name"))
    assertEquals(404, dock.get("/ships/no-such-ship").statusCode())
    assertEquals(404, dock.get("/ships/no-such-ship/descriptor").statusCode())
  }

  @Test
  fun `a ship is launched, a running id gets 409 and a malformed body 400`() {
    // A random id keeps ships launched by other tests on the shared dock, and by earlier runs,
    // from colliding with this one.
    val id = UUID.randomUUID().toString()
    assertEquals(200, launch(id, "launched").statusCode())
    assertEquals(listOf("launched"), args(ships().getValue(id).jsonObject))
    // The 409 must leave the running ship untouched, which the next line shows through its
    // unchanged args.
    assertEquals(409, launch(id, "again").statusCode())
    assertEquals(listOf("launched"), args(ships().getValue(id).jsonObject))
    // A body that is not JSON is refused with 400 before any launch.
    assertEquals(400, dock.post("/ships/launch", "{not json").statusCode())
  }

  @Test
  fun `perform, focus, openFiles and showNotification reach the ship`() {
    val id = UUID.randomUUID().toString()
    assertEquals(200, launch(id, "acted").statusCode())
    // The "state" command returns the ship's state, which includes its shipId.
    val state = dock.post("/ships/$id/perform", """{"command":"state"}""")
    assertEquals(200, state.statusCode())
    assertEquals(id, json(state.body()).string("shipId"))
    val unknown = dock.post("/ships/$id/perform", """{"command":"fly"}""")
    // An unknown command is a 500, and its body wraps the ship's own error text.
    assertEquals(500, unknown.statusCode())
    assertEquals("Failed to perform action in ship $id with reason: Unknown ship command: fly", unknown.body())
    // A body that does not parse, here the bare word fly, is a 400 rather than an unknown command.
    assertEquals(400, dock.post("/ships/$id/perform", "fly").statusCode())

    // focus, openFiles and showNotification answer with the same success text.
    val done = "Successfully performed action in ship $id"
    assertEquals(done, dock.post("/ships/$id/focus").body())
    assertEquals(done, dock.post("/ships/$id/openFiles", """["/tmp/a.txt","/tmp/b.txt"]""").body())
    assertEquals(done, dock.post("/ships/$id/showNotification", """{"title":"hello"}""").body())
    // Every state value is a string, so the flag and the recorded lists are compared as text, for
    // example openedFiles as a JSON array written out.
    val after = json(dock.get("/ships/$id").body())
    assertEquals("true", after.string("focused"))
    assertEquals("""["/tmp/a.txt","/tmp/b.txt"]""", after.string("openedFiles"))
    assertEquals("""[{"title":"hello"}]""", after.string("notifications"))
    // Actions on an unknown ship id are a 404, like reads of it.
    assertEquals(404, dock.post("/ships/no-such-ship/focus").statusCode())
  }

  @Test
  fun `a shut down ship leaves the list`() {
    val id = UUID.randomUUID().toString()
    assertEquals(200, launch(id, "doomed").statusCode())
    val shutdown = dock.post("/ships/$id/shutdown")
    assertEquals(200, shutdown.statusCode())
    assertEquals("Successfully shut down ship $id", shutdown.body())
    // `in` on the JsonObject tests its keys, which are ship ids.
    assertFalse(id in ships())
    assertEquals(404, dock.get("/ships/$id").statusCode())
  }

  @Test
  fun `the default ship descriptor is the distribution's`() {
    val response = dock.get("/shipDescriptor")
    assertEquals(200, response.statusCode())
    val served = json(response.body())
    // This reads the same `dock.distribution` property DockProcess hands to the subprocess. Only
    // the file's keys are compared, so the served descriptor may hold extra ones.
    val file = json(Path.of(System.getProperty("dock.distribution"), "bootstrap", "ship.json").readText())
    for ((key, value) in file) assertEquals(value, served[key], key)
  }

  @Test
  fun `a fleet open URL launches a ship with its args`() {
    // arg_N give the args in order: `+` decodes to a space and %2F to a slash, so the args are
    // "from url" and "/tmp/x". pwd is not one of the args.
    val response = dock.post("/handleFleetUrl", "fleet://open?arg_0=from+url&arg_1=%2Ftmp%2Fx&pwd=%2Ftmp")
    assertEquals(200, response.statusCode())
    assertTrue(ships().values.any { args(it.jsonObject) == listOf("from url", "/tmp/x") })
  }

  @Test
  fun `quit ends the dock and removes its files, and no default workspace was launched`() {
    // This test gets its own dock, because quitting would end the shared one.
    // `--noDefaultWorkspace` leaves its ship list empty.
    DockProcess(args = listOf("--noDefaultWorkspace")).use { other ->
      assertEquals(emptySet(), json(other.get("/ships").body()).keys)
      assertEquals(200, other.post("/quit").statusCode())
      // waitFor returns false on timeout, and the process output then becomes the failure message.
      assertTrue(other.process.waitFor(30, TimeUnit.SECONDS), other.output())
      assertEquals(0, other.process.exitValue())
      // After quit, neither the address file nor the token file remains in the dock's home.
      assertFalse(other.addressFile.exists())
      assertFalse(other.tokenFile.exists())
    }
  }

  @Test
  fun `a second start forwards its args to the running dock and ends`() {
    // The second start uses the shared dock's home, so it finds the running dock. awaitApi is
    // false because it never serves an API of its own; it must end within 60 s.
    DockProcess(dock.userHome, listOf("forwarded-arg"), awaitApi = false).use { second ->
      assertTrue(second.process.waitFor(60, TimeUnit.SECONDS), second.output())
      assertFalse("Dock HTTP Api listening" in second.output())
    }
    // The forwarded ship gets the second start's full arg list: `--dockPort 0` added by
    // DockProcess, then the given arg.
    assertTrue(ships().values.any { args(it.jsonObject) == listOf("--dockPort", "0", "forwarded-arg") })
    // The address file still names the shared dock, so the ended start did not overwrite it.
    assertEquals(dock.address, dock.addressFile.readText().trim())
  }

  @Test
  fun `a running dock that answers 501 with consent is told to quit and the lock is retried longer`(@TempDir home: Path) {
    val urls = ConcurrentLinkedQueue<String>()
    val tokens = ConcurrentLinkedQueue<String>()
    val quits = AtomicInteger()
    // A length of -1 tells HttpServer there is no body. `use` closes the exchange, which ends the
    // response.
    fun HttpExchange.answer(status: Int, body: String) = use {
      val bytes = body.toByteArray()
      sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
      responseBody.write(bytes)
    }
    val fake = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    fake.createContext("/handleFleetUrl") {
      tokens.add(it.requestHeaders.getFirst("Fleet-CSRF-Token"))
      urls.add(it.requestBody.readAllBytes().decodeToString())
      // Every forward is answered 501 with consent to shut down, which per the test's name makes
      // the start send /quit and keep retrying the lock.
      it.answer(501, """{"optional":true,"consentToShutdown":true}""")
    }
    fake.createContext("/quit") {
      quits.incrementAndGet()
      it.answer(200, "")
    }
    fake.start()
    val fakeAddress = "127.0.0.1:${fake.address.port}"
    val caches = home.resolve("caches").createDirectories()
    caches.resolve("dock.address").writeText("$fakeAddress\n")
    caches.resolve("dock.csrftoken").writeText("fake-token")
    // A FileChannel lock is held per process, so the dock subprocess sees the file as locked until
    // this channel closes.
    val lock = FileChannel.open(caches.resolve("dock.address.lock"), CREATE, WRITE)
    lock.lock()
    DockProcess(home, listOf("consent-arg"), awaitApi = false).use { dock ->
      try {
        // more forwards than the three instant attempts: the longer policy is in force
        eventually("the fake dock to be told to quit") { check(dock.process.isAlive) { dock.output() }; quits.get() > 0 && urls.size > 3 }
      }
      finally {
        // Closing the channel releases the lock for the waiting start, and stopping the fake makes
        // its address stale.
        lock.close()
        fake.stop(0)
      }
      // The forwarded URL numbers every arg, including `--dockPort 0` from DockProcess, and ends
      // with pwd.
      assertTrue(urls.first().startsWith("fleet://open?arg_0=--dockPort&arg_1=0&arg_2=consent-arg&pwd="), urls.first())
      // Every forward carried the token read from the planted token file and nothing else.
      assertEquals(setOf("fake-token"), tokens.toSet())
      // with the lock free, the waiting start becomes the running dock
      dock.awaitApi(staleAddress = fakeAddress)
      // The former waiting start now answers as the running dock.
      assertEquals(200, dock.get("/ships").statusCode())
    }
  }

  @Test
  fun `a start that cannot reach the running dock gives up after three attempts`(@TempDir home: Path) {
    // The port is bound and then closed at once, so nothing listens there when the start tries to
    // forward.
    val deadPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val caches = home.resolve("caches").createDirectories()
    caches.resolve("dock.address").writeText("127.0.0.1:$deadPort\n")
    caches.resolve("dock.csrftoken").writeText("token")
    // Holding the lock makes the start treat the dead address as a running dock, so it forwards
    // instead of taking over.
    FileChannel.open(caches.resolve("dock.address.lock"), CREATE, WRITE).use { lock ->
      lock.lock()
      DockProcess(home, listOf("lost-arg"), awaitApi = false).use { dock ->
        assertTrue(dock.process.waitFor(60, TimeUnit.SECONDS), dock.output())
        assertFalse("Dock HTTP Api listening" in dock.output())
      }
    }
    val log = home.resolve("logs/dock.log").readText()
    // Exactly three forward failures are logged before the start gives up.
    assertEquals(3, Regex("failed to forward open request to the already running instance").findAll(log).count(), log)
    assertTrue("Number of attempts to launch Fleet exceeded" in log, log)
    // The start that gave up leaves the stale address file as it found it.
    assertEquals("127.0.0.1:$deadPort\n", caches.resolve("dock.address").readText())
  }
}
