package fleet.dock.impl

import fleet.dock.api.ShipScope
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

/**
 * Resolves the current call for [shipScope] and writes the result as JSON,
 * or answers with HTTP 404 when nothing could be resolved.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.respondApi(shipScope: ShipScope) {
    val resolved = resolveCall(shipScope)

    if (resolved == null) {
        // Nothing resolved for this call — return HTTP 404
        call.respond(HttpStatusCode.NotFound)
    } else {
        call.respondText(ContentType.Application.Json) {
            // The resolved pair holds a function and its argument; applying one to the other
            // produces the JSON response text.
            resolved.first.invoke(resolved.second)
        }
    }
}
