/*
 * Drives the kotlinx.coroutines DebugProbes object by reflection, using the copy loaded from the
 * fleet.kotlin.runtime module of the given layer. The class is resolved once, at construction.
 * Each call then fetches the singleton and looks up the named method again before invoking it.
 */
package fleet.dock.impl

import java.io.PrintStream
import java.lang.reflect.InvocationTargetException

internal class FleetDebugProbesImpl(moduleLayer: ModuleLayer) : FleetDebugProbes {
  /**
   * Construction fails if the layer lacks that module or that class.
   */
  private val debugProbes = moduleLayer.findLoader("fleet.kotlin.runtime").loadClass("kotlinx.coroutines.debug.DebugProbes")
  @Throws(IllegalAccessException::class, NoSuchFieldException::class)
  private fun probesInstance() = debugProbes.getDeclaredField("INSTANCE").get(null)
  override fun withDebugProbes(block: () -> Unit) {
    // Function0 is the JVM type of a Kotlin lambda parameter.
    debugProbes.getDeclaredMethod("withDebugProbes", kotlin.jvm.functions.Function0::class.java).invoke(probesInstance(), block)
  }

  override fun dumpCoroutines(out: PrintStream) {
    debugProbes.getDeclaredMethod("dumpCoroutines", PrintStream::class.java).invoke(probesInstance(), out)
  }

  @Throws(IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class)
  override fun install() {
    debugProbes.getDeclaredMethod("install").invoke(probesInstance())
  }


  @Throws(IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class)
  override fun uninstall() {
    debugProbes.getDeclaredMethod("uninstall").invoke(probesInstance())
  }
}
