package fleet.dock.impl

import com.jetbrains.JBR
import fleet.preferences.coroutinesDebugProbesEnabled
import java.io.ByteArrayOutputStream
import java.io.PrintStream

// Debug probes are disabled in this build, so the body always receives null.
internal fun withDebugProbes(moduleLayer: ModuleLayer, body: (FleetDebugProbes?) -> Unit) {
  // The flag only decides whether the warning is printed.
  if (coroutinesDebugProbesEnabled) {
    println("WARNING: `-Dfleet.coroutines.debug.probes.enabled=true` has no effect on this build, " +
            "DebugProbes have been disabled in this build for compatibility reasons, " +
            "they will be re-introduced in the next release")
    body(null)
  }
  else {
    body(null)
  }
}

internal fun FleetDebugProbes.dumpCoroutinesToString(): String {
  val stream = ByteArrayOutputStream()
  // Closing the PrintStream flushes it, so the buffer is complete before its bytes are read.
  PrintStream(stream).use { printStream ->
    dumpCoroutines(printStream)
  }
  return String(stream.toByteArray(), Charsets.UTF_8)
}

// Adds the coroutine dump to JBR's jstack output while the body runs.
private fun runWithJstackInfo(debugProbes: FleetDebugProbes, body: () -> Unit) {
  JBR.getJstack()?.includeInfoFrom {
    debugProbes.dumpCoroutinesToString()
  }

  try {
    body()
  }
  finally {
    // Unregisters the provider even if body throws, so later jstack dumps no longer call into
    // these probes.
    JBR.getJstack()?.includeInfoFrom(null)
  }
}
