package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import java.nio.file.Path

internal class BundledIntelliJPathProvider(private val distributionLayout: FleetDistributionLayout) : () -> Path? {
  /**
   * May return null; the lookup reruns on every call, nothing is cached.
   */
  override fun invoke(): Path? = findBundledIntelliJ(distributionLayout)
}
