/*
 * Locates the classList entry beside the running executable in distribution mode, returning null
 * otherwise.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.FleetBootstrapProperties
import java.nio.file.Path

internal object ClassListPathProvider : () -> Path? {
  override fun invoke(): Path? = if (FleetBootstrapProperties.isFleetDistributionMode) {
    // Following links with toRealPath puts the sibling next to the real binary, not a link.
    val currentExecutable = Path.of(ProcessHandle.current().info().command().get()).toRealPath()
    currentExecutable.resolveSibling("classList")
  }
  else null
}
