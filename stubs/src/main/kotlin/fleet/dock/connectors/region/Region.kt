// Stand-in for the dock connectors (fleet.dock.connectors.region): the selected region and the
// context keys of the region URL mapper.
package fleet.dock.connectors.region

import fleet.dock.api.DockContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class Region(val externalId: String)

object Regions {
  val china = Region("china")
}

class RegionSettings {
  /**
   * The region chosen in the settings: the system property "dock.region", else "default".
   */
  val selectedRegionId: StateFlow<String> = MutableStateFlow(System.getProperty("dock.region", "default"))
}

/**
 * Maps a URL to the one to use in the selected region.
 */
val regionUrlMapperKey = DockContextElement.Key<suspend (String) -> String>("regionUrlMapper")

private val regionSettingsKey = DockContextElement.Key<RegionSettings>("regionSettings")

/**
 * The context that gives ships the region settings.
 */
fun regionsDockContext(settings: RegionSettings): CoroutineContext = DockContextElement(regionSettingsKey, settings)
