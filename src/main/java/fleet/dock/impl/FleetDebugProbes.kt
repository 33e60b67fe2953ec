/*
 * Declares control of coroutine debug probes: running a block under them, dumping coroutines to a
 * stream (standard output by default), and installing or uninstalling them.
 */
package fleet.dock.impl

import java.io.PrintStream
import java.lang.reflect.InvocationTargetException

interface FleetDebugProbes {
  fun withDebugProbes(block: () -> Unit)
  fun dumpCoroutines(out: PrintStream = System.out)
  @Throws(IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class)
  fun install()
  @Throws(IllegalAccessException::class, NoSuchFieldException::class, NoSuchMethodException::class, InvocationTargetException::class)
  fun uninstall()
}
