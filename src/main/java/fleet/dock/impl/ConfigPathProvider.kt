/*
 * Supplies the config directory, derived from the user home on every call.
 */
package fleet.dock.impl

import java.nio.file.Path

internal class ConfigPathProvider(private val userHome: Path) : () -> Path {
  override fun invoke(): Path = getConfigDirectoryPath(userHome)
}
