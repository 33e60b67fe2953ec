package fleet.dock.impl.fus

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.machineId
import fleet.reporting.anonymization.DeviceIdManager
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.use
import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun withMachineId(body: suspend CoroutineScope.(Deferred<String>) -> Unit) {
  spannedScope("withMachineId") {
    // Loading runs concurrently, so the body starts before the id is known.
    val machineIdDeferred = async {
      loadMachineId()
    }

    machineIdDeferred.use {
      // The same Deferred is also put in the coroutine context under machineId, so nested code can
      // reach it.
      withContext(
        DockContextElement(machineId, machineIdDeferred)
      ) {
        body(machineIdDeferred)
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

/**
 * Runs body with a generator of anonymized ids: the hex SHA-256 of its two inputs, so the same
 * inputs always give the same id and the inputs cannot be read back from it.
 */
suspend fun withAnonymizedMachineIdGenerator(body: suspend ((String, String) -> String).() -> Unit) {
  body { recorderId, salt ->
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("$recorderId\n$salt".toByteArray()))
  }
}
