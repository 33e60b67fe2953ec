/*
 * Runs the dock's local HTTP API around a caller's body and routes Fleet URL requests. withHttpApi
 * builds one application module, starts an embedded CIO server on the IO dispatcher, and retries
 * on port 0 if the requested port cannot be bound. It then reads the real port, runs the body in a
 * child scope with the host and that port, and stops the engine once the body ends or fails.
 * fleetUrlHandler answers 501 with a JSON reply in post-installation mode and otherwise passes the
 * call to respondHandleFleetUrl. receiveJson decodes request JSON with the shared defaultJson
 * configuration.
 */
package fleet.dock.impl

import fleet.util.serialization.defaultJson
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.serializer
import fleet.dock.connectors.PostInstallationType
import kotlinx.coroutines.runInterruptible
import java.io.Writer
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelineInterceptor
import java.net.BindException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/**
 * Looks up T's serializer in defaultJson's serializers module, so serializers registered there are
 * used; malformed or mismatched JSON makes decoding throw.
 */
suspend inline fun <reified T> receiveJson(json: String): T =
  defaultJson.decodeFromString(defaultJson.serializersModule.serializer<T>(), json)

@Suppress("NOTHING_TO_INLINE")
private inline fun CoroutineScope.runHttpBody(crossinline body: suspend CoroutineScope.(String, Int) -> Unit, realHost: String, realPort: Int) {
  launch {
    body(realHost, realPort)
  }
}

private fun siteString(p0: Long, p1: Long): String? =
  (CallSiteLinkage.cells.get(0) ?: try {
    CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00C7", stringType()), null)
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(0, null, error)
  }).get().let { (it as CallSite).target.invokeExact(p0, p1) as String? }

private fun bootstrapHandle(): MethodHandle =
  (CallSiteLinkage.cells.get(1) ?: try {
    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap::class.java, "a", bootstrapType()), null)
  } catch (error: ReflectiveOperationException) {
    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
  } catch (error: LinkageError) {
    CallSiteLinkage.keep(1, null, error)
  }).get().let { it as MethodHandle }

private fun bootstrapType(): MethodType =
  MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

private fun stringType(): MethodType = MethodType.methodType(String::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)

// Writes the "handle URL not implemented" JSON reply, telling whether the post-installation step is optional.
private suspend fun Writer.respondHandleUrlNotImplemented(runMode: RunMode) {
    // The append to the Writer may block, so it runs inside runInterruptible and cancellation
    // interrupts it. The cast requires PostInstallation mode; fleetUrlHandler calls this only in
    // that branch.
    runInterruptible<Unit> {
        val runMode = (runMode as RunMode.PostInstallation)
        // Exhaustive mapping: an Optional step is reported as optional = true and a Required step
        // as optional = false.
        val optional = when (runMode.type) {
            PostInstallationType.Optional -> true
            
            PostInstallationType.Required -> false
            
        }
        append(defaultJson.encodeToString(HandleUrlNotImplementedResponse.serializer(), HandleUrlNotImplementedResponse(
            optional = optional
        )))
    }
}

/**
 * Serves the dock HTTP API on host and initialPort (0, or a port that is taken, gives any free port)
 * while body runs with the host and the port the server listens on; the server stops when body ends.
 */
internal suspend fun withHttpApi(
  host: String,
  initialPort: Int,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClientApi: HttpClientApi,
  csrfToken: String,
  localStorage: LocalStorage,
  dockApiVersion: String,
  dockPaths: DockPaths,
  shipAutoUpdateEnabled: Boolean,
  dockExit: DockExit,
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  body: suspend CoroutineScope.(String, Int) -> Unit,
) {
  // The same module instance is used for the first start and for any retry on a free port.
  val module = WithHttpApiEngine(
    createApplicationPlugin("CrossOrigin", CrossOriginPlugin), csrfToken, localStorage, dockApiVersion, dockPaths,
    shipAutoUpdateEnabled, runMode, protocolHandler, shipScope, recentShips, httpClientApi, dockExit,
  )
  // Calls are handled in the dock's context (without its job), so handlers see the dock's elements.
  val parentContext = coroutineContext.minusKey(Job)
  // Starting the engine binds the socket and may block, so it runs on the IO dispatcher, where
  // cancellation can interrupt it.
  val engine = runInterruptible(Dispatchers.IO) {
    try {
      startHttpApiEngine(parentContext, host, initialPort, module)
    }
    catch (e: CancellationException) {
      // A taken port fails the engine's start with its server job cancelled by a BindException.
      if (e.cause !is BindException) throw e
      // Port 0 lets the system choose any free port. A cancellation with any other cause is
      // rethrown.
      startHttpApiEngine(parentContext, host, 0, module)
    }
  }
  try {
    // Reads the port that is actually bound, which differs from initialPort when the request was 0
    // or the retry ran. For example, initialPort 0 leads to whatever port the system assigned.
    val realPort = engine.resolvedConnectors().first().port
    coroutineScope {
      runHttpBody(body, host, realPort)
    }
  }
  finally {
    // Runs on normal return, on failure and on cancellation, so the server never outlives the
    // body.
    EngineStop(engine)()
  }
}

/**
 * With wait = false, start returns once the server is started instead of blocking until it stops.
 */
private fun startHttpApiEngine(parentContext: CoroutineContext, host: String, port: Int, module: (Application) -> Unit): ApplicationEngine =
  embeddedServer(CIO, applicationEngineEnvironment {
    // The engine's coroutines inherit the dock's context elements.
    parentCoroutineContext = parentContext
    connector {
      this.host = host
      this.port = port
    }
    module(module)
  }).start(wait = false)

/**
 * POST /handleFleetUrl. A post-installation dock answers 501 with HandleUrlNotImplementedResponse,
 * which the forwarding dock reads.
 */
internal fun fleetUrlHandler(
  runMode: RunMode,
  protocolHandler: Deferred<FleetProtocolHandler>,
  shipScope: ShipScope,
  recentShips: RecentShips,
  httpClient: HttpClientApi,
): PipelineInterceptor<Unit, ApplicationCall> = {
  when (runMode) {
    is RunMode.PostInstallation -> call.respondTextWriter(ContentType.Application.Json, HttpStatusCode.NotImplemented) {
      // Writes the NotImplemented JSON body that the forwarding dock reads.
      respondHandleUrlNotImplemented(runMode)
    }
    else -> respondHandleFleetUrl(runMode, protocolHandler, shipScope, recentShips, httpClient)
  }
}
