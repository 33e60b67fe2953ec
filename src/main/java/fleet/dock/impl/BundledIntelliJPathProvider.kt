package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import java.nio.file.Path
import kotlin.io.path.isDirectory

internal class BundledIntelliJPathProvider(private val distributionLayout: FleetDistributionLayout) : () -> Path? {
  /**
   * May return null; the lookup reruns on every call, nothing is cached.
   */
  override fun invoke(): Path? = findBundledIntelliJ(distributionLayout)
}

/**
 * The folder "ide" in the distribution directory, or null when there is none.
 */
internal fun findBundledIntelliJ(distributionLayout: FleetDistributionLayout): Path? =
  distributionLayout.distributionDirectory()?.resolve("ide")?.takeIf { it.isDirectory() }
