/*
 * Serves ship descriptors as JSON over HTTP. One handler computes the default descriptor from
 * local storage, the dock API version, the dock paths and the auto-update flag. The other takes
 * the descriptor stored with the ship that matches the request. Both write the descriptor into the
 * response through WriteShipDescriptor, which encodes it with the plugin descriptor serializer.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.dock.connectors.getDefaultShipDescriptor
import fleet.util.serialization.defaultJson
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondTextWriter
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.pipeline.PipelineInterceptor
import java.io.Writer

/**
 * When invoked, encodes one descriptor into the given writer; it neither flushes nor closes the
 * writer and leaves that to respondTextWriter.
 */
private class WriteShipDescriptor(
  private val shipDescriptor: ShipDescriptor,
  private val writer: Writer,
) : () -> Unit {
  override fun invoke() {
    writer.append(
      defaultJson.encodeToString(ShipPluginDescriptorSerializer(), shipDescriptor),
    )
  }
}

/**
 * GET /shipDescriptor: the default ship descriptor.
 */
internal fun shipDescriptorHandler(
  localStorage: LocalStorage,
  dockApiVersion: String,
  dockPaths: DockPaths,
  shipAutoUpdateEnabled: Boolean,
): PipelineInterceptor<Unit, ApplicationCall> = {
  val descriptor = getDefaultShipDescriptor(localStorage, dockApiVersion, dockPaths, shipAutoUpdateEnabled)
  call.respondTextWriter(ContentType.Application.Json) {
    // Here this is the response writer supplied by respondTextWriter.
    WriteShipDescriptor(descriptor, this)()
  }
}

/**
 * GET /ships/{id}/descriptor: the descriptor the ship was launched with.
 */
internal class DescriptorHandler(private val shipScope: ShipScope) : PipelineInterceptor<Unit, ApplicationCall> {
  override suspend fun invoke(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
    // If findShipInfo yields null, the handler returns without sending a descriptor.
    val (_, shipInfo) = context.findShipInfo(shipScope) ?: return
    context.call.respondTextWriter(ContentType.Application.Json) {
      // Sends the bundle descriptor stored with the ship, not a freshly computed default.
      WriteShipDescriptor(shipInfo.shipBundleDescriptor, this)()
    }
  }
}
