/*
 * Runs the "focus" action on the ship picked out by the scope, waits for its result and answers
 * the call with either the returned text or a 500 error.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive

internal suspend fun PipelineContext<Unit, ApplicationCall>.focusShip(shipScope: ShipScope) {
    // A null lookup ends the handler here, so no response is sent from this function.
    val (id, ship) = findShip(shipScope) ?: return

    val future = ship.perform("focus")

    // runCatching also traps cancellation, so onSuccess falls back to a default message when the
    // result is null.
    runCatching { future.await() }
        .onSuccess { result -> call.respondText(result ?: "Successfully performed action in ship ${id.id}") }
        .onFailure { throwable ->
            // the request itself was cancelled, nobody is left to answer
            if (throwable is CancellationException && !isActive) return
            // The reason suffix appears only when the throwable has a message, for example "with
            // reason: timeout".
            call.respondText(
                "Failed to perform action in ship ${id.id}${throwable.message?.let { " with reason: $it" } ?: ""}",
                status = HttpStatusCode.InternalServerError,
            )
        }
}
