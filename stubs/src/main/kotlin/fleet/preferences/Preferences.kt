// Stand-in for the platform preferences (fleet.preferences), read from system properties.
package fleet.preferences

fun fleetProperty(name: String): String? = System.getProperty(name)

fun isFleetTestMode(): Boolean = fleetProperty("fleet.test.mode").toBoolean()

val coroutinesDebugProbesEnabled: Boolean
  get() = fleetProperty("fleet.coroutines.debug.probes.enabled").toBoolean()

val shipAutoUpdateEnabled: Boolean
  get() = fleetProperty("fleet.ship.autoUpdate").toBoolean()
