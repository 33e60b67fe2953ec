/*
 * Turns a JSON string, captured at construction, into a LaunchShipRequest each time the object is
 * invoked.
 */
package fleet.dock.impl

import fleet.dock.connectors.LaunchShipRequest
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope

class ReceiveJsonLaunchShipRequest(private val json: String) {
  suspend operator fun invoke(scope: CoroutineScope): LaunchShipRequest {
    // Uses the shared defaultJson settings; malformed or mismatched JSON throws rather than
    // returning a request.
    return defaultJson.decodeFromString(json)
  }
}
