package fleet.dock.impl

import fleet.dock.bootstrap.FleetBootstrapProperties
import java.nio.file.Path

internal object ClassListPathProvider : () -> Path? {
  override fun invoke(): Path? = if (FleetBootstrapProperties.isFleetDistributionMode) {
    // Outside distribution mode returns null; symlinks resolved so classList sits beside the real
    // binary.
    val currentExecutableUri = Path.of(ProcessHandle.current().info().command().get()).toRealPath()
    currentExecutableUri.resolveSibling("classList")
  }
  else null
}
