/*
 * Locates the cds entry beside the running executable, only in distribution mode; otherwise null.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.FleetBootstrapProperties
import java.nio.file.Path

internal object CdsPathProvider : () -> Path? {
  override fun invoke(): Path? = if (FleetBootstrapProperties.isFleetDistributionMode) {
    // get() throws when the command is unavailable; toRealPath follows links to the actual binary.
    val currentExecutable = Path.of(ProcessHandle.current().info().command().get()).toRealPath()
    currentExecutable.resolveSibling("cds")
  }
  else null
}
