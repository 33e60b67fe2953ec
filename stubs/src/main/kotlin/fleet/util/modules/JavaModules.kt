// Stand-in for the platform module utilities (fleet.util.modules): module descriptions and the
// java launcher's --add-opens / --add-exports directives applied at run time.
package fleet.util.modules

import java.lang.reflect.InaccessibleObjectException
import java.lang.reflect.Method
import java.nio.file.Path

data class ModuleInfo(val path: Path)

object JavaModules {
  // The JDK's own way to open or export a package of another module; reachable only when java.base
  // opens java.lang to this code (e.g. --add-opens=java.base/java.lang=ALL-UNNAMED).
  private val implAddOpens: Method? by lazy { moduleMethod("implAddOpens") }
  private val implAddExports: Method? by lazy { moduleMethod("implAddExports") }

  private fun moduleMethod(name: String): Method? =
    try {
      Module::class.java.getDeclaredMethod(name, String::class.java, Module::class.java).apply { isAccessible = true }
    }
    catch (e: InaccessibleObjectException) {
      null
    }

  /**
   * Applies directives of the form "--add-opens=module/package=target" (or --add-exports) to
   * modules found in [layer] or its parents. A directive naming an absent module is skipped.
   * Without access to the JDK's methods, only modules defined in [layer] itself are changed
   * (through Module.addOpens / addExports); directives on modules of other layers are skipped.
   */
  fun openAndExportModules(layer: ModuleLayer, directives: List<String>) {
    for (directive in directives) {
      val open = directive.startsWith("--add-opens=")
      val (sourceName, packageName, targetName) = directive.substringAfter('=').split('/', '=')
      val source = layer.findModule(sourceName).orElse(null) ?: continue
      val target = layer.findModule(targetName).orElse(null) ?: continue
      if (if (open) source.isOpen(packageName, target) else source.isExported(packageName, target)) continue
      val method = if (open) implAddOpens else implAddExports
      when {
        method != null -> method.invoke(source, packageName, target)
        source.layer != layer -> continue
        open -> source.addOpens(packageName, target)
        else -> source.addExports(packageName, target)
      }
    }
  }
}
