/*
 * Sets the running JVM to write a heap dump on out-of-memory errors into the given directory,
 * creating that directory first and logging any failure instead of throwing it.
 */
package fleet.dock.impl

import com.sun.management.HotSpotDiagnosticMXBean
import fleet.tracing.spannedScope
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

suspend fun setupHeapDumpPath(path: Path) {
  spannedScope("setupHeapDumpPath") {
    val logger = KLoggers.logger(loggerNameFromSource {})
    withContext(Dispatchers.IO) {
      // Failures such as a missing diagnostic bean or a directory that cannot be created are
      // caught and logged here.
      runCatching {
        val mxBean = ManagementFactory.newPlatformMXBeanProxy(
          ManagementFactory.getPlatformMBeanServer(),
          "com.sun.management:type=HotSpotDiagnostic",
          HotSpotDiagnosticMXBean::class.java
        )
        // Dumps are switched on before the path is set, so if directory creation fails, dumps stay
        // enabled at the JVM's default location.
        mxBean.setVMOption("HeapDumpOnOutOfMemoryError", "true")
        if (logger.isInfoEnabled) {
          logger.info("Setting heap dump path to $path")
        }
        // Succeeds without error when the directory already exists.
        val dumpPath = Files.createDirectories(path)
        mxBean.setVMOption("HeapDumpPath", dumpPath.toString())
      }.onFailure {
        if (logger.isErrorEnabled) {
          logger.error(it, "Failed to set HeapDumpPath")
        }
      }
    }
  }
}
