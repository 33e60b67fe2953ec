/*
 * Periodically reports this dock's connection to the main usage-statistics event log. The config
 * flow is built once; each pass then waits for a non-null config, takes its salt, derives two
 * anonymized machine ids and logs them through the API's event logger.
 */
package fleet.dock.impl

import fleet.dock.connectors.IdMapReports
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.JBFusRecorderId
import fleet.dock.connectors.fus.logDock
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.fusConfigFlow
import fleet.reporting.fus.impl.generateMachineId
import fleet.reporting.fus.impl.saltFromConfig
import fleet.util.async.firstNotNull
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runMainFus(
    httpClientApi: HttpClientApi,
    regionUrlMapper: suspend (String) -> String,
    dockVersion: String,
    anonymizedMachineIdGenerator: (String, String) -> String,
    api: FusApi
) {
    val configFlow = fusConfigFlow(
        httpClientApi.httpClient(),
        regionUrlMapper,
        FusApiKind.Main,
        dockVersion,
        false
    )
    // Re-report the dock connection every 12 hours while the scope is alive
    while (isActive) {
        // Suspends until the flow yields a non-null config; it is read again on every pass, so
        // each report uses the salt current at that time.
        configFlow.firstNotNull().let { eventLogConfig ->
            val machineIdSalt: String = eventLogConfig.saltFromConfig()
            IdMapReports.report.logDock(
                api.eventLogger,
                null,
                anonymizedMachineIdGenerator.generateMachineId(FusApiKind.Main.recorderId, machineIdSalt),
                anonymizedMachineIdGenerator.generateMachineId(JBFusRecorderId, machineIdSalt),
            )
        }
        // delay is cancellable, so cancelling the scope also ends the loop during the wait.
        delay(12.hours)
    }
}
