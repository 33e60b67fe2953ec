// Stand-in for the library's CSRF guard of the dock's HTTP API: a random token and a server plugin
// that refuses (403) any request whose Fleet-CSRF-Token header is not that token.
package fleet.net

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.response.respond
import java.security.SecureRandom
import java.util.Base64

fun generateCSRFToken(): String {
  val bytes = ByteArray(32)
  SecureRandom().nextBytes(bytes)
  return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

fun createCSRFApplicationPlugin(token: String): ApplicationPlugin<Unit> =
  createApplicationPlugin("CSRFPlugin") {
    onCall { call ->
      if (call.request.headers["Fleet-CSRF-Token"] != token) {
        call.respond(HttpStatusCode.Forbidden)
      }
    }
  }
