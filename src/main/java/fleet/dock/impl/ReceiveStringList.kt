/*
 * Parses a JSON array of strings into a List<String> with the shared defaultJson settings.
 */
package fleet.dock.impl

import fleet.util.serialization.defaultJson

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

suspend fun receiveStringList(json: String): List<String> {
    return defaultJson.decodeFromString(ListSerializer(String.serializer()), json)

}
