/*
 * Adapts an optional two-argument layer loader into a function that turns a module path into a
 * ModuleLayer, passing the ship descriptor's name as the loader's name argument.
 */
package fleet.dock.impl

import fleet.dock.api.ShipDescriptor
import fleet.util.modules.ModuleInfo

internal class ShipDockLayer(private val dockModuleLayerLoader: ((name: Any, modulePath: Set<ModuleInfo>) -> java.lang.ModuleLayer)?,
                             private val shipBundleDescriptor: ShipDescriptor) : (Set<ModuleInfo>) -> java.lang.ModuleLayer {

  override fun invoke(modulePath: Set<ModuleInfo>): java.lang.ModuleLayer {
    // Throws IllegalArgumentException when no loader was supplied. Otherwise the module path goes
    // to the loader unchanged.
    require(dockModuleLayerLoader != null) { "Ship ${shipBundleDescriptor.name} is incompatible with this Dock, Please update Fleet" }
    return dockModuleLayerLoader.invoke(shipBundleDescriptor.name, modulePath)
  }

}
