/*
 * Reads the full text of the address file through a one-use callable object wrapping its path.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.io.path.readText

private class AddressFileText(
  private val addressFile: Path,
) : () -> String {
  override fun invoke(): String {
    return addressFile.readText()
  }
}

internal fun readAddressText(addressFile: Path): String = AddressFileText(addressFile)()
