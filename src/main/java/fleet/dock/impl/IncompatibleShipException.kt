package fleet.dock.impl

/**
 * Unchecked, so callers need not declare it. It is visible only in this file.
 */
private class IncompatibleShipException(message: String) : RuntimeException(message)
