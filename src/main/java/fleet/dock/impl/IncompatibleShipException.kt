package fleet.dock.impl

/**
 * Unchecked, so callers need not declare it.
 */
internal class IncompatibleShipException(message: String) : RuntimeException(message)
