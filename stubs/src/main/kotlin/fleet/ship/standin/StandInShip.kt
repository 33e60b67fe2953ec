// Stand-in for the workspace ship (a whole host program that is not rebuilt here). The build packs
// this package with META-INF/services/fleet.dock.api.ShipLauncherProvider into the distribution's
// code cache (codecache/dock-ship.jar), where the dock loads it as an automatic module.
//
// The ship keeps its own state and answers perform commands from it:
//   "focus"            marks the ship focused
//   "openFiles"        args["request"]: LocalWorkspaceParams JSON; adds its files to the opened files
//   "showNotification" records its args (e.g. "error": a logged error) as a shown notification
//   "state"            answers the state as a JSON object
// Any other command fails. The state: "shipId", "shipType", "shipParams", "descriptor"
// (name and version), "focused", "openedFiles" (JSON list), "notifications" (JSON list of objects).
package fleet.ship.standin

import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipLauncherProvider
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalWorkspaceParams
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class StandInShipLauncherProvider : ShipLauncherProvider {
  override fun launcher(bundle: ShipBundle): ShipLauncher = StandInShipLauncher(bundle)
}

class StandInShipLauncher(private val bundle: ShipBundle) : ShipLauncher {
  override suspend fun launch(
    scope: CoroutineScope,
    shipId: ShipId,
    shipType: ShipType,
    shipParams: ShipParams,
    transientParams: Map<String, Any?>,
  ): Ship = StandInShip(
    scope,
    mapOf(
      "shipId" to shipId.id,
      "shipType" to shipType.type,
      "shipParams" to shipParams.config,
      "descriptor" to "${bundle.descriptor.name} ${bundle.descriptor.version.version}",
      "focused" to "false",
      "openedFiles" to "[]",
      "notifications" to "[]",
    )
  )
}

class StandInShip(private val scope: CoroutineScope, initialState: Map<String, String>) : Ship {
  private val mutableState = MutableStateFlow(initialState)
  private val files = ListSerializer(String.serializer())
  private val notifications = ListSerializer(MapSerializer(String.serializer(), String.serializer()))

  override val state: StateFlow<Map<String, String>> = mutableState.asStateFlow()

  override fun perform(method: String, args: Map<String, String>): Deferred<String?> =
    CompletableDeferred<String?>().apply {
      runCatching { command(method, args) }.fold(::complete, ::completeExceptionally)
    }

  private fun command(method: String, args: Map<String, String>): String? =
    when (method) {
      "focus" -> {
        mutableState.update { it + ("focused" to "true") }
        null
      }
      "openFiles" -> {
        val request = requireNotNull(args["request"]) { "openFiles needs a request" }
        val params = Json.decodeFromString(LocalWorkspaceParams.serializer(), request)
        mutableState.update { state ->
          val opened = Json.decodeFromString(files, state.getValue("openedFiles"))
          state + ("openedFiles" to Json.encodeToString(files, (opened + params.workspaceFiles).distinct()))
        }
        null
      }
      "showNotification" -> {
        mutableState.update { state ->
          val shown = Json.decodeFromString(notifications, state.getValue("notifications"))
          state + ("notifications" to Json.encodeToString(notifications, shown + listOf(args)))
        }
        null
      }
      "state" -> Json.encodeToString(MapSerializer(String.serializer(), String.serializer()), mutableState.value)
      else -> throw UnsupportedOperationException("Unknown ship command: $method")
    }

  /** Runs body until it ends or the ship's scope ends, whichever comes first. */
  override suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit) {
    coroutineScope {
      val stop = scope.coroutineContext.job.invokeOnCompletion { cancel() }
      try {
        body(this@StandInShip)
      }
      finally {
        stop.dispose()
      }
    }
  }
}
