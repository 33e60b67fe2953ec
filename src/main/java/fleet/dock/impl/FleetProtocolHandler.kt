package fleet.dock.impl

import fleet.dock.api.RecentShips
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import kotlinx.coroutines.CoroutineScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.launchShip
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.coroutineScope

interface FleetProtocolHandler {
  fun accepts(url: String): Boolean

  suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClient: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
    emptyArgsFallback: (suspend CoroutineScope.() -> Unit)? = null,
  )
}

/**
 * Created on first use, so the logger lookup runs only when a URL is handled.
 */
private val protocolHandlerLogger: KLogger by lazy { KLoggers.logger(FleetProtocolHandler::class) }

/**
 * Uses form encoding, so a space becomes '+' rather than %20; URLDecoder.decode in handle turns
 * '+' back into a space.
 */
fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

private fun ShipScope.openWorkspaceOnly(
  args: List<String>, shipBundleDescriptor: ShipDescriptor) {
  launchShip(shipBundleDescriptor,
             WorkspaceServerParams.type,
             WorkspaceServerParams.serializer(),
             WorkspaceServerParams.WorkspaceArgs(args = args.toList()),
             TransientShipParameters.empty())
}

private fun ShipScope.openNewWorkspace(shipBundleDescriptor: ShipDescriptor, params: LocalWorkspaceParams) {
  launchShip(shipBundleDescriptor,
             LocalWorkspaceParams.type,
             LocalWorkspaceParams.serializer(),
             params,
             TransientShipParameters.empty())
}

/**
 * Handles fleet://open?arg_0=..&arg_1=..&pwd=.. URLs (as forwardOpenRequest builds them): opens a
 * workspace with the args, or, without args, runs emptyArgsFallback or opens a new workspace.
 */
internal class FleetProtocolHandlerImpl : FleetProtocolHandler {
  override fun accepts(url: String): Boolean = url.startsWith("fleet://")

  override suspend fun handle(
    urlString: String,
    shipScope: ShipScope,
    recentShips: RecentShips,
    httpClient: HttpClientApi,
    defaultShipDescriptor: ShipDescriptor,
    emptyArgsFallback: (suspend CoroutineScope.() -> Unit)?,
  ) {
    val url = URI(urlString.trim())
    require(accepts(urlString) && url.host == "open") { "Unsupported URL: $urlString" }
    // A missing query becomes a single empty key, a parameter without '=' maps to an empty string,
    // and a repeated key keeps its last value. Values are decoded, so "a%20b" becomes "a b".
    val query = url.rawQuery.orEmpty().split('&').associate { parameter ->
      parameter.substringBefore('=') to URLDecoder.decode(parameter.substringAfter('=', ""), StandardCharsets.UTF_8)
    }
    // Collection stops at the first missing index: arg_0=a&arg_2=c yields [a] and drops c.
    val args = generateSequence(0) { it + 1 }.map { query["arg_$it"] }.takeWhile { it != null }.filterNotNull().toList()
    protocolHandlerLogger.info("Opening workspace for $urlString")
    when {
      // Any args go to a workspace ship as WorkspaceArgs, and defaultShipDescriptor selects the
      // bundle that is launched.
      args.isNotEmpty() -> shipScope.openWorkspaceOnly(args, defaultShipDescriptor)
      // coroutineScope suspends handle until the fallback and every coroutine it launches have
      // finished.
      emptyArgsFallback != null -> coroutineScope { emptyArgsFallback() }
      else -> shipScope.openNewWorkspace(defaultShipDescriptor, LocalWorkspaceParams(workspaceFiles = emptyList()))
    }
  }
}
