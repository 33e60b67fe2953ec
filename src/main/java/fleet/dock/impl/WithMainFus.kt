/*
 * Runs a caller's block with a FusApi of the Main kind. It first obtains an allowed-state flow
 * from mainFusAllowedStateFlow, then hands that flow to withFus with the HTTP client as receiver.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.withFus
import kotlinx.coroutines.CoroutineScope

/**
 * The body receives the FusApi. The region mapper, paths, version and machine-id generator pass
 * through unchanged.
 */
suspend fun withMainFus(
    httpClientApi: HttpClientApi,
    regionUrlMapper: suspend (String) -> String,
    dockPaths: DockPaths,
    dockVersion: String,
    anonymizedMachineIdGenerator: (recorderId: String, salt: String) -> String,
    body: suspend CoroutineScope.(FusApi) -> Unit,
) {
    withFusAllowedStateFlow(mainFusAllowedStateFlow) { fusAllowedStateFlow ->
        with(httpClientApi) {
            // Passes null for the anonymized user-id generator, so this call supplies only the
            // machine-id generator.
            withFus(regionUrlMapper = regionUrlMapper,
                    dockPaths = dockPaths,
                    dockVersion = dockVersion,
                    fusAllowedStateFlow = fusAllowedStateFlow,
                    fusApiKind = FusApiKind.Main,
                    anonymizedUserIdGenerator = null,
                    anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
                    body = body)
        }
    }
}
