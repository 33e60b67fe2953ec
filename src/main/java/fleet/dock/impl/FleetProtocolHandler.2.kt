package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.api.TransientShipParameters
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.empty
import fleet.dock.connectors.launchShip
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private val logger: KLogger by lazy { KLoggers.logger(FleetProtocolHandler::class) }

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

/**
 * Launches with workspace args only. The args are copied, so later changes to the caller's list
 * don't reach the launch.
 */
private fun ShipScope.openWorkspaceOnly(
  args: List<String>, shipBundleDescriptor: ShipDescriptor) {
  launchShip(shipBundleDescriptor,
             WorkspaceServerParams.type,
             WorkspaceServerParams.serializer(),
             WorkspaceServerParams.WorkspaceArgs(args = args.toList()),
             TransientShipParameters.empty())
}

/**
 * Launches from prepared local-workspace params with empty transient parameters.
 */
private fun ShipScope.openNewWorkspace(shipBundleDescriptor: ShipDescriptor, params: LocalWorkspaceParams) {
  launchShip(shipBundleDescriptor,
             LocalWorkspaceParams.type,
             LocalWorkspaceParams.serializer(),
             params,
             TransientShipParameters.empty())
}
