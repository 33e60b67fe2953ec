package fleet.dock.impl

/**
 * Unchecked, and the message is the only detail it carries to whoever catches it.
 */
internal class ExpiredShipException(message: String) : RuntimeException(message)
