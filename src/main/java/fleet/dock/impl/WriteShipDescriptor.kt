package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.util.serialization.defaultJson
import java.io.Writer

private class WriteShipDescriptor(
  private val shipDescriptor: ShipDescriptor,
  private val writer: Writer,
) : () -> Unit {
  override fun invoke() {
    // Appends without flushing or closing, so the writer's owner must flush and close it.
    writer.append(
      defaultJson.encodeToString(ShipPluginDescriptorSerializer(), shipDescriptor),
    )
  }
}
