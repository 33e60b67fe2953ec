/*
 * Exercises the dock's ship handling: launching and restarting ships, sharing one code launcher
 * among users of a descriptor, the dock API compatibility and expiry checks, and signature checks
 * of remote ship descriptors. The helpers above the class build the environment the ship tests run
 * in. withUserHome points the "dock.userHome" system property at a fresh temporary directory.
 * withShipScope nests dock paths, local storage, an HTTP client and the dock API inside that home,
 * in that order, and hands the resulting ShipScope to the body. The "dock.distribution" property
 * must name a built distribution, because its code cache supplies the ship code.
 */
package fleet.dock.impl

import com.sun.net.httpserver.HttpServer
import fleet.bundles.workspaceLayers
import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.defaultShipDescriptor
import fleet.dock.connectors.toShipLayerSelector
import fleet.net.HttpClientApi
import fleet.util.async.handleScope
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.URLProtocol
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Evaluated once, when this file's class is initialised; if the property is unset, Path.of
 * receives null and initialisation fails, so every test here needs it set.
 */
internal val distribution: Path = Path.of(System.getProperty("dock.distribution"))

/**
 * Each call uses a new temporary directory, so tests don't see each other's storage or logs; the
 * finally block puts the property back, or clears it if it was unset, even when the body throws.
 */
internal fun <T> withUserHome(body: (Path) -> T): T {
  val previous = System.getProperty("dock.userHome")
  val home = Files.createTempDirectory("dock-home")
  System.setProperty("dock.userHome", home.toString())
  try {
    return body(home)
  }
  finally {
    if (previous == null) System.clearProperty("dock.userHome") else System.setProperty("dock.userHome", previous)
  }
}

/**
 * Put into a coroutine context so that code asking that context for an HTTP client gets this one,
 * such as a client with a rewriting interceptor; the caller keeps ownership and closes it.
 */
internal class TestHttpClientApi(private val client: HttpClient) : HttpClientApi {
  override fun httpClient(): HttpClient = client
}

/** The ship scope as startupShip builds it: withDockApi over the distribution's code cache. */
@Suppress("DEPRECATION")
internal suspend fun withShipScope(home: Path, body: suspend CoroutineScope.(ShipScope) -> Unit) {
  val layout = FleetDistributionLayout(distribution)
  try {
    // Logs go to home/logs and storage to home/storage, so everything the ship scope writes stays
    // under the temporary home; use closes the client once the body returns.
    withDockPaths(layout, "1.0.0", home.resolve("logs")) {
      HttpClient(CIO).use { client ->
        withContext(LocalStorage.inDirectory(home.resolve("storage")) + TestHttpClientApi(client)) {
          withDockApi(ModuleLayer.boot(), layout.readDockMetadata(), { it }, "1.0.0",
                      workspaceLayers.map(::toShipLayerSelector).toSet(), ModuleLayerLoader.production()) { shipScope, _ ->
            body(shipScope)
          }
        }
      }
    }
  }
  finally {
    // The dock API leaves its ship scope in this global for the logging setup, so it is reset here
    // to keep one test's scope from reaching the next.
    FleetDockLogbackConfigurator.shipScope.set(null)
  }
}

class ShipsTest {
  private val dockApiVersion = "1.0.0"
  /**
   * Its meta declares the same dock API version the tests check against, so it passes the
   * compatibility check, and it names one jar for the "workspace" layer.
   */
  private val defaultDescriptor = ShipDescriptor("workspace", ShipDescriptor.Version("1.0.0"), mapOf("dockApiVersion" to dockApiVersion),
                                                 mapOf("workspace" to listOf("dock-ship.jar")))

  @Test
  fun restartShipWithSameAndNewDescriptor() = withUserHome { home ->
    runBlocking(Dispatchers.Default) {
      // A ship that never starts or never ends fails the test after 60 seconds instead of hanging
      // it.
      withTimeout(60_000) {
        withShipScope(home) { scope ->
          val descriptor = coroutineContext.defaultShipDescriptor
          val id = ShipId("ship")
          val first = scope.launchShip(descriptor, WorkspaceServerParams.type, ShipParams("{}"), emptyMap(), id)
          val firstShip = first.await()
          assertEquals("ship", firstShip.state.value["shipId"])

          // Passing null as the descriptor restarts with the current one and yields a new handle
          // whose ship is a different object.
          val second = assertNotNull(scope.restartShip(id, null))
          assertNotSame(firstShip, second.await())
          // Waits until the old ship has fully ended; only after that is the check that the new
          // handle stays registered meaningful.
          first.join()
          // the old ship ending does not take the new one out of the running ships
          assertSame(second, scope.ships.value[id]?.handle)

          val newDescriptor = descriptor.copy(version = ShipDescriptor.Version("1.0.1"))
          val third = assertNotNull(scope.restartShip(id, newDescriptor))
          // The ship reports its descriptor as name plus version, so the bumped version must show
          // up as "workspace 1.0.1".
          assertEquals("workspace 1.0.1", third.await().state.value["descriptor"])
          second.join()
          assertEquals(newDescriptor, scope.ships.value[id]?.shipBundleDescriptor)
          // An id with no running ship gives null rather than launching one.
          assertNull(scope.restartShip(ShipId("unknown"), null))

          // a launch stopped by a check fails its handle and leaves the running ships
          val expired = scope.launchShip(descriptor.copy(meta = descriptor.meta + ("expirationDate" to "2000-01-01T00:00:00Z")),
                                         WorkspaceServerParams.type, ShipParams("{}"), emptyMap(), ShipId("expired"))
          // The year-2000 expiration date makes the launch fail, and the failure is delivered
          // through the handle's await.
          assertFailsWith<ExpiredShipException> { expired.await() }
          expired.join()
          // The failed "expired" launch is gone, leaving only "ship" among the running ships.
          assertEquals(setOf(id), scope.ships.value.keys)
        }
      }
    }
  }

  @Test
  fun shipsOfOneDescriptorShareOneLauncher() = runBlocking(Dispatchers.Default) {
    withTimeout(60_000) {
      // Counts module layer loads through a loader that wraps the production one, so the test can
      // see whether code was loaded again.
      val loads = AtomicInteger()
      val production = ModuleLayerLoader.production()
      val loader = ModuleLayerLoader { parents, modules -> loads.incrementAndGet(); production.moduleLayer(parents, modules) }
      // Ship code is resolved only from the distribution's own code cache; any download attempt
      // throws and fails the test.
      val resolution = CodeCache({ error("no download") }, listOf(CodeCachePath(distribution.resolve("codecache"), false)), { emptyMap() })
        .coordinatesResolution
      // Keyed by descriptor; the test inspects it to see entries appear, change their user count
      // and disappear.
      val cache = ConcurrentHashMap<ShipDescriptor, SharedShipLauncher>()
      handleScope {
        val launchers = this
        suspend fun useLauncher(body: suspend CoroutineScope.(ShipLauncher) -> Unit) = coroutineScope {
          withShipLauncher(cache, defaultDescriptor, launchers, resolution, ModuleLayer.boot(),
                           workspaceLayers.map(::toShipLayerSelector).toSet(), loader, EmptyCoroutineContext, body)
        }
        val firstLauncher = CompletableDeferred<ShipLauncher>()
        val releaseFirst = CompletableDeferred<Unit>()
        // The first user keeps the launcher until releaseFirst completes, so the second user below
        // overlaps it.
        val first = launch { useLauncher { firstLauncher.complete(it); releaseFirst.await() } }
        val launcher = firstLauncher.await()
        val shared = cache.getValue(defaultDescriptor)
        val loadsOnce = loads.get()
        assertTrue(loadsOnce > 0)
        useLauncher { second ->
          assertSame(launcher, second)
          // Two users hold the shared launcher at the same time.
          assertEquals(2, shared.users.get())
        }
        // The second user reused the loaded code, so the load count did not change; when it
        // returned, its count was released.
        assertEquals(loadsOnce, loads.get())
        assertEquals(1, cache.getValue(defaultDescriptor).users.get())
        // A remaining user keeps the launcher's job running.
        assertFalse(shared.handle.job.isCompleted)

        releaseFirst.complete(Unit)
        first.join()
        // The last release removes the cache entry and ends the launcher's job.
        assertTrue(cache.isEmpty())
        assertTrue(shared.handle.job.isCompleted)

        // after the last release a new user loads the code again
        useLauncher { assertNotSame(launcher, it) }
        // The code is loaded again in full, which doubles the count, for example 3 loads becoming
        // 6.
        assertEquals(2 * loadsOnce, loads.get())
      }
    }
  }

  @Test
  fun compatibilityAndExpiryChecks() = runBlocking {
    val notified = mutableListOf<Triple<ShipId, ShipDescriptor, String>>()
    val handler = object : ShipCompatibilityHandler {
      override suspend fun handleIncompatibleShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor, dockApiVersion: String) {
        notified += Triple(shipId, descriptor, dockApiVersion)
      }
    }
    val id = ShipId("s")
    val newer = defaultDescriptor.copy(meta = mapOf("dockApiVersion" to "2.0.0"))
    withContext(handler) {
      // Same required and current versions: the check passes and the handler is not called.
      checkShipCompatibility(id, defaultDescriptor, dockApiVersion)
      assertEquals(emptyList(), notified)
      val error = assertFailsWith<IncompatibleShipException> { checkShipCompatibility(id, newer, dockApiVersion) }
      // Requires 2.0.0 against current 1.0.0, so the handler is told once and the check throws
      // with both versions in its message.
      assertEquals("Incompatible ship version. Current: 1.0.0. Required: 2.0.0", error.message)
      assertEquals(listOf(Triple(id, newer, dockApiVersion)), notified)
    }

    val expired = defaultDescriptor.copy(meta = mapOf("expirationDate" to "2000-01-01T00:00:00Z"))
    val error = assertFailsWith<ExpiredShipException> { checkShipDescriptorExpiration(id, WorkspaceServerParams.type, expired) }
    assertEquals("Ship descriptor workspace 1.0.0 of workspaceServer ship s expired at 2000-01-01T00:00:00Z", error.message)
    // A future expiration date passes, and so does a descriptor with no expiration date at all.
    checkShipDescriptorExpiration(id, WorkspaceServerParams.type, defaultDescriptor.copy(meta = mapOf("expirationDate" to "2999-01-01T00:00:00Z")))
    checkShipDescriptorExpiration(id, WorkspaceServerParams.type, defaultDescriptor)
  }

  @Test
  fun remoteShipDescriptorVerification() {
    val keyRequests = AtomicInteger()
    // Port 0 lets the system pick a free port; the "/KEYS" handler counts key downloads and
    // answers with a body that is not a key.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/KEYS") { exchange ->
      keyRequests.incrementAndGet()
      val body = "not a key".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    // the key download goes to the local server instead of its named address
    val client = HttpClient(CIO)
    // Every request, whatever host and scheme it names, is sent as plain HTTP to the local server.
    client.plugin(HttpSend).intercept { request ->
      request.url.protocol = URLProtocol.HTTP
      request.url.host = "127.0.0.1"
      request.url.port = server.address.port
      execute(request)
    }
    val remote = ConnectToRemoteWorkspace.type
    val id = ShipId("remote")
    // Differs from the default descriptor only by version, so it is a remote descriptor that
    // carries no signature of its own.
    val unsigned = defaultDescriptor.copy(version = ShipDescriptor.Version("2.0.0"))
    val badlySigned = unsigned.copy(signature = "-----BEGIN PGP SIGNATURE-----\nbad\n-----END PGP SIGNATURE-----")
    val asked = mutableListOf<ShipId>()
    // Returns the given answer and records which ship asked.
    fun handler(accept: Boolean) = object : UnverifiedShipHandler {
      override suspend fun processUnverifiedShipDescriptor(shipId: ShipId, descriptor: ShipDescriptor): Boolean = accept.also { asked += shipId }
    }
    try {
      runBlocking {
        withTimeout(30_000) {
          withContext(TestHttpClientApi(client)) {
            // With no handler in the context, a descriptor that fails verification throws
            // IllegalArgumentException.
            val noHandler = assertFailsWith<IllegalArgumentException> {
              verifyShipDescriptor(id, remote, badlySigned, defaultDescriptor) {}
            }
            assertEquals("Couldn't handle unverified ship, handler is absent", noHandler.message)
            // One key download happened, for that badly signed descriptor.
            assertEquals(1, keyRequests.get())

            val refused = assertFailsWith<UnverifiedShipException> {
              withContext(handler(false)) { verifyShipDescriptor(id, remote, unsigned, defaultDescriptor) {} }
            }
            assertEquals("Couldn't run unverified ship descriptor", refused.message)
            withContext(handler(true)) { verifyShipDescriptor(id, remote, badlySigned, defaultDescriptor) {} }
            assertEquals(listOf(id, id), asked)
            // Both ships asked the handler, but only the badly signed one caused another key
            // download, giving 2 in all; the unsigned descriptor went to the handler without
            // fetching keys.
            assertEquals(2, keyRequests.get())

            // the default descriptor and other ship types are not checked
            verifyShipDescriptor(id, remote, defaultDescriptor, defaultDescriptor) {}
            verifyShipDescriptor(id, WorkspaceServerParams.type, unsigned, defaultDescriptor) {}
            assertEquals(2, keyRequests.get())
          }
        }
      }
    }
    finally {
      client.close()
      server.stop(0)
    }
  }
}
