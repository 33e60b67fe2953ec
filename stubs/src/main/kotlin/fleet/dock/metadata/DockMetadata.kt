// Stand-in for the distribution's dock metadata (fleet.dock.metadata), read from bootstrap/dock.json.
package fleet.dock.metadata

import kotlinx.serialization.Serializable

/**
 * [apiVersion]: the version of the dock API this distribution offers to ships.
 */
@Serializable
data class DockMetadata(val apiVersion: String? = null)
