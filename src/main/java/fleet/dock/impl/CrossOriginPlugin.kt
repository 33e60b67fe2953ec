/*
 * Installs a Ktor call hook that answers 403 Forbidden to any request carrying one or more Origin
 * headers, and leaves requests without one untouched.
 */
package fleet.dock.impl

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PluginBuilder
import io.ktor.server.response.respond

internal object CrossOriginPlugin : (PluginBuilder<Unit>) -> Unit {
  override fun invoke(builder: PluginBuilder<Unit>): Unit = with(builder) {
    onCall { call ->
      val origin = call.request.headers.getAll(HttpHeaders.Origin)

      // only prohibit calls with Origin header
      if (!origin.isNullOrEmpty()) {
        call.respond(HttpStatusCode.Forbidden)
      }
    }
  }
}
