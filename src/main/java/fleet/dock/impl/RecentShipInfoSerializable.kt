/*
 * Holds a recent ship entry as plain strings and string maps that kotlinx.serialization can encode
 * and decode, with the descriptor handled by a custom serializer.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The descriptor is stored under the key "shipBundleDescriptorV2" and defaults to null, so input
 * without that key still decodes.
 */
@Serializable
data class RecentShipInfoSerializable(
  val shipType: String,
  val shipParams: String,
  val shipState: Map<String, String>,
  @Serializable(with = ShipPluginDescriptorSerializer::class)
  @SerialName("shipBundleDescriptorV2")
  val shipBundleDescriptor: ShipDescriptor? = null,
  val meta: Map<String, String>,
)
