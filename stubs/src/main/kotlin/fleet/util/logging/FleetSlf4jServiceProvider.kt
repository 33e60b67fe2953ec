// Stand-in for the platform logging library (fleet.util.logging): SLF4J already binds to logback
// here, so setting the delegate configures logback through the given provider.
package fleet.util.logging

import fleet.util.logging.logback.FleetLogbackServiceProvider

object FleetSlf4jServiceProvider {
  fun setDelegate(delegate: FleetLogbackServiceProvider) {
    delegate.initialize()
  }
}

object FleetLogConfiguration {
  enum class Level { INFO, ERROR }
}
