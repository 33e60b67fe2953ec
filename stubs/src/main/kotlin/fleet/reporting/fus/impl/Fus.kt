// Stand-in for the usage statistics implementation (fleet.reporting.fus.impl): there is no
// statistics server, so the API logs events to the dock's log and the configuration is made here.
package fleet.reporting.fus.impl

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.connectors.fus.FusApiKind
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEventId
import fleet.reporting.fus.api.FusEventLogger
import io.ktor.client.HttpClient
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext

class EventLogConfig(val salt: String)

// Made once per process, in place of the salt the statistics server would hand out.
private val localSalt: String by lazy { UUID.randomUUID().toString() }

fun fusConfigFlow(
  httpClient: HttpClient,
  regionUrlMapper: suspend (String) -> String,
  kind: FusApiKind,
  version: String,
  isTestConfig: Boolean,
): Flow<EventLogConfig?> = flowOf(EventLogConfig(localSalt))

fun EventLogConfig.saltFromConfig(): String = salt

fun ((String, String) -> String).generateMachineId(recorderId: String, salt: String): String = this(recorderId, salt)

fun FusEventId.logDirect(eventLogger: FusEventLogger, extraData: Map<String, Any?>?, vararg data: Any?) {
  eventLogger.log(this, extraData, data.toList())
}

// The API is also put in the coroutine context under the kind's key.
suspend fun withFus(
  httpClientApi: HttpClientApi,
  regionUrlMapper: suspend (String) -> String,
  dockPaths: DockPaths,
  dockVersion: String?,
  mainFusStateFlow: MutableStateFlow<Boolean>,
  kind: FusApiKind,
  anonymizedUserIdGenerator: ((String, String) -> String)?,
  anonymizedMachineIdGenerator: (String, String) -> String,
  block: suspend CoroutineScope.(FusApi) -> Unit,
) {
  val api = FusApi(FusEventLogger(kind.recorderId))
  withContext(DockContextElement(kind.contextKey, api)) {
    block(api)
  }
}

@JvmName("withFusOnClient")
suspend fun HttpClientApi.withFus(
  regionUrlMapper: suspend (String) -> String,
  dockPaths: DockPaths,
  dockVersion: String,
  fusAllowedStateFlow: MutableStateFlow<Boolean>,
  fusApiKind: FusApiKind,
  anonymizedUserIdGenerator: ((String, String) -> String)?,
  anonymizedMachineIdGenerator: (String, String) -> String,
  body: suspend CoroutineScope.(FusApi) -> Unit,
) = withFus(this, regionUrlMapper, dockPaths, dockVersion, fusAllowedStateFlow, fusApiKind,
            anonymizedUserIdGenerator, anonymizedMachineIdGenerator, body)
