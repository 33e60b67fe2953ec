/*
 * Passes the heap dump directory from the dock paths on to setupHeapDumpPath.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.connectors.DockPathKeys

internal suspend fun setupHeapDump(dockPaths: DockPaths) {
  // A null path skips the setup entirely.
  dockPaths.getPath(DockPathKeys.heapDumpPath)?.let { heapDumpDir ->
    setupHeapDumpPath(heapDumpDir)
  }
}
