package fleet.dock.impl

import fleet.dock.connectors.PostInstallationType
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.runInterruptible
import java.io.Writer

// Writes the "handle URL not implemented" JSON reply, telling whether the post-installation step is optional.
private suspend fun Writer.respondHandleUrlNotImplemented(runMode: RunMode) {
    // The blocking write runs interruptibly, so cancelling the coroutine interrupts it.
    runInterruptible<Unit> {
        // Callers must pass a PostInstallation mode; any other mode throws ClassCastException
        // here.
        val runMode = (runMode as RunMode.PostInstallation)
        val optional = when (runMode.type) {
            PostInstallationType.Optional -> true
            
            PostInstallationType.Required -> false
            
        }
        append(defaultJson.encodeToString(HandleUrlNotImplementedResponse.serializer(), HandleUrlNotImplementedResponse(
            optional = optional
        )))
    }
}
