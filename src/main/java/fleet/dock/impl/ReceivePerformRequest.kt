/*
 * Parses a JSON string into a PerformRequest using the shared defaultJson settings.
 */
package fleet.dock.impl

import fleet.dock.connectors.PerformRequest
import fleet.util.serialization.defaultJson

suspend fun receivePerformRequest(json: String): PerformRequest {
    return defaultJson.decodeFromString(PerformRequest.serializer(), json)
}
