/*
 * Logs an application's open and close as usage events around a suspend body. The first overload
 * takes the main FusApi from the coroutine context and delegates to the second. The second logs
 * the open event, runs the body under timing and logs the close event, all inside one tracing
 * span.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.connectors.LifecycleReports
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.logDirect
import fleet.tracing.spannedScope
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.coroutineContext

internal object DockLifecycleReports {
    suspend fun reportAppStartStop(
        appType: LifecycleReports.AppType,
        startupStatistics: DockStartupStatistics,
        body: suspend CoroutineScope.() -> Unit,
    ) {
        val mainFusApi = coroutineContext[FusApiKind.Main.contextKey]?.value

        // Throws IllegalArgumentException when the context carries no main FusApi, so callers must
        // run inside a context that provides one.
        requireNotNull(mainFusApi) { "Fus Api should be on coroutine context" }

        reportAppStartStop(
            mainFusApi = mainFusApi,
            appType = appType,
            startupStatistics = startupStatistics,
            body = body
        )
    }

    suspend fun reportAppStartStop(
        mainFusApi: FusApi,
        appType: LifecycleReports.AppType,
        startupStatistics: DockStartupStatistics,
        body: suspend CoroutineScope.() -> Unit,
    ) {
        spannedScope("reportAppStartStop") {
            // time since JVM start until the app is considered opened
            val appOpened = System.currentTimeMillis() - startupStatistics.jvmStartTimeMs()
            // The null argument is passed straight through to logDirect.
            LifecycleReports.appOpenedEvent.logDirect(mainFusApi.eventLogger, null, appType, appOpened)
            // The close event is logged from this callback with the session length that
            // timeMeasured measures around body.
            LifecycleReports.timeMeasured(body) { sessionLength ->
                LifecycleReports.appClosedEvent.logDirect(mainFusApi.eventLogger, null, sessionLength)
            }
        }
    }
}
