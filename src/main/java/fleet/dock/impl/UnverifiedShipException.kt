/*
 * An unchecked exception that carries a message and no cause.
 */
package fleet.dock.impl

internal class UnverifiedShipException(message: String) : RuntimeException(message)
