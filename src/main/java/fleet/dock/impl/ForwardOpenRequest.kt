/*
 * Forwards a launch's arguments to an already running instance over HTTP. The arguments become one
 * fleet URL, which is posted as plain text with a CSRF token header to handleFleetUrl. A 501 reply
 * may trigger a quit request and a slower retry policy, written into the caller's shared Ref.
 * Every status other than 200 ends in a ResponseException.
 */
package fleet.dock.impl

import fleet.preferences.fleetProperty
import fleet.util.serialization.defaultJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import java.nio.file.Paths
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Deferred

private suspend fun forwardOpenRequest(
  normalizedArgsDeferred: Deferred<Array<String>>,
  httpClient: HttpClient,
  address: String,
  token: String,
  args: Array<String>,
  protocolHandler: Deferred<FleetProtocolHandler>,
  retryPolicy: Ref.ObjectRef<RetryPolicy>
) {
  val firstArg = args.firstOrNull()
  val fleetUrl =
    if (firstArg != null && protocolHandler.await().accepts(firstArg)) {
      firstArg
    }
    else {
      buildString {
        append("fleet://open?")
        normalizedArgsDeferred.await()
          .mapIndexed { idx, arg -> "arg_${idx}=${urlEncode(arg)}" }
          .joinTo(this, "&")

        // Resolving the empty path against the process gives its current working directory, so the
        // receiver knows where relative arguments came from.
        val pwd = Paths.get("").toAbsolutePath().toString()
        append("&pwd=${urlEncode(pwd)}")
        fleetProperty("fleet.workspace.id")?.let {
          append("&workspace_id=${urlEncode(it)}")
        }
      }
    }
  // Trailing whitespace is stripped from the address before it is placed into the URL.
  val response = httpClient.post("http://${address.trimEnd()}/handleFleetUrl") {
    expectSuccess = false // the status is checked below
    header("Fleet-CSRF-Token", token)
    setBody(TextContent(fleetUrl, ContentType.Text.Plain))
  }
  when (response.status) {
    HttpStatusCode.OK -> {}
    HttpStatusCode.NotImplemented -> {
      val responseBody = response.bodyAsText()
      val consentToShutdown = defaultJson.decodeFromString(HandleUrlNotImplementedResponse.serializer(), responseBody).consentToShutdown
      if (consentToShutdown) {
        // NoDelay is upgraded to WithDelay(200, 100 ms), while an existing WithDelay is kept as
        // is, so repeated 501 replies never reset or stack the policy.
        retryPolicy.element = when (val policy = retryPolicy.element) {
          is RetryPolicy.NoDelay -> RetryPolicy.WithDelay(200, 100.milliseconds)
          is RetryPolicy.WithDelay -> policy
        }
        httpClient.post("http://${address.trimEnd()}/quit") {
          header("Fleet-CSRF-Token", token)
        }
        Exclusivity.log.warn("Another instance of Fleet is already running but has been instructed to shutdown, will retry to acquire exclusivity lock for a longer time")
      }
      else {
        Exclusivity.log.error("failed to forward open request to the already running instance of Fleet, the instance does not support open request forward and it does not consent to be shut down, will retry to acquire exclusivity lock for a longer time waiting for its work to complete")
      }
      // Both branches throw, so a 501 is never treated as a successful forward.
      throw ResponseException(response, responseBody)
    }
    else -> {
      val responseBody = response.bodyAsText()
      throw ResponseException(response, responseBody)
    }
  }
}

internal suspend fun forwardToRunningInstance(
  args: Array<String>,
  httpClient: HttpClient,
  address: String,
  retryPolicy: Ref.ObjectRef<RetryPolicy>,
  protocolHandler: Deferred<FleetProtocolHandler>,
  normalizedArgsDeferred: Deferred<Array<String>>,
  token: String,
) {
  // Only passes its arguments through, in a different order, to the private implementation.
  forwardOpenRequest(normalizedArgsDeferred, httpClient, address, token, args, protocolHandler, retryPolicy)
}
