/*
 * Registers the ship HTTP endpoints on a Ktor Route and gives every handler the same ShipScope
 * instance.
 */
package fleet.dock.impl

import fleet.dock.api.ShipScope

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * As a Function1<Route, Unit>, an instance can be passed wherever a (Route) -> Unit is expected.
 */
internal class ShipRoutes(private val shipScope: ShipScope) : Function1<Route, Unit> {
    override operator fun invoke(routing: Route) {
        routing.get("/", RootHandler(shipScope))
        routing.post("launch", LaunchHandler(shipScope))
        // Nested endpoints share the {id} path segment, for example POST {id}/focus.
        routing.route("{id}") {
            get("/", IdRootHandler(shipScope))
            get("descriptor", DescriptorHandler(shipScope))
            post("shutdown", ShutdownHandler(shipScope))
            post("focus", FocusHandler(shipScope))
            post("showNotification", ShowNotificationHandler(shipScope))
            post("openFiles", OpenFilesHandler(shipScope))
            post("perform", PerformHandler(shipScope))
        }
    }
}
