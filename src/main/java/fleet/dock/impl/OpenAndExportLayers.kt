package fleet.dock.impl

import fleet.util.modules.JavaModules
import kotlinx.coroutines.CoroutineScope

// Opens and exports the JDK internals that the ship's modules need, in every loaded layer.
internal fun openAndExportLayers(allLayers: List<ModuleLayer>): suspend CoroutineScope.() -> Unit = {
    for (layer in allLayers) {
        // Each layer gets the same four directives, written in the java launcher's
        // "--add-opens=module/package=target-module" form.
        JavaModules.openAndExportModules(
            layer,
            listOf(
                "--add-opens=java.base/java.lang=util.zip.squashed",
                "--add-opens=java.base/jdk.internal.module=fleet.codecache",
                "--add-exports=java.desktop/sun.font=fleet.noria.awt",
                "--add-exports=java.desktop/sun.awt=fleet.noria.awt"
            )
        )
    }
}
