// Stand-in for the dock connectors (fleet.dock.connectors): the getter form of the auto-update key
// (kept in its own file: its JVM name is that of the property's getter).
package fleet.dock.connectors

import fleet.dock.api.DockContextElement

fun getShipAutoUpdateEnabledKey(): DockContextElement.Key<Boolean> = shipAutoUpdateEnabledKey
