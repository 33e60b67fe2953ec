package fleet.dock.impl.fus

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.machineId
import fleet.reporting.anonymization.DeviceIdManager
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun withMachineId(body: suspend CoroutineScope.(Deferred<String>) -> Unit) {
  spannedScope("withMachineId") {
    // Loading runs concurrently, so the body starts before the id is known.
    val environment = async {
      loadMachineId()
    }

    environment.use {
      // The same Deferred is also put in the coroutine context under machineId, so nested code can
      // reach it.
      withContext(
        DockContextElement(machineId, environment)
      ) {
        body(environment)
      }
    }
  }
}

fun loadMachineId(): String {
  return span("load machine id") {
    DeviceIdManager.getOrGenerateId(
      object: DeviceIdManager.DeviceIdToken {}, "MarketplaceDownloads"
    )
  }
}
