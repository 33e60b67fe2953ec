/*
 * Two suspend helpers that bind a value into the coroutine context through DockContextElement
 * before running a caller's block. One sets the reporting flag only when no outer call has set it;
 * the other binds a new flow under a given key and passes it to the block.
 */
package fleet.dock.impl

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.fus.reportingEnabled as reportingEnabledKey
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// A restriction already present in the context wins; a differing new one is only logged.
public suspend fun withReportingRestrictions(reportingEnabled: Boolean, body: suspend CoroutineScope.() -> Unit) {
        // A null result means no enclosing call has bound the reporting key yet.
        val previousValue = coroutineContext.get(reportingEnabledKey)?.value
        if (previousValue == null) {
            withContext(DockContextElement(reportingEnabledKey, reportingEnabled)) {
                body()
            }
        }
        else {
            if (previousValue != reportingEnabled) {
                with(SharedFusState) {
                    // Throwable() records the stack of the conflicting call in the log; body still
                    // runs afterwards.
                    logger.error(Throwable()) {
                        "Reporting restrictions are already set. New restrictions will not be applied. Old value: $previousValue, new value: $reportingEnabled"
                    }
                }
            }
            coroutineScope(body)
        }
    }

@Suppress("UNCHECKED_CAST")
public suspend fun withFusAllowedStateFlow(key: DockContextElement.Key<MutableStateFlow<Boolean>>, body: suspend CoroutineScope.(flow: MutableStateFlow<Boolean>) -> Unit) {
    coroutineScope {
        // The flow starts at null, so readers see null until body assigns a value.
        val flow = MutableStateFlow<Boolean?>(null) as MutableStateFlow<Boolean>
        withContext(DockContextElement(key, flow)) {
            body(flow)
        }
    }
}
