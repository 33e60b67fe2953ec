/*
 * Supplies the caches directory, derived from the user home on every call.
 */
package fleet.dock.impl

import java.nio.file.Path

internal class CachesPathProvider(private val userHome: Path) : () -> Path {
  override fun invoke(): Path = getCachesDirectoryPath(userHome)
}
