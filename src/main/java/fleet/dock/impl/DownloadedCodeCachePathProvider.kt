/*
 * Resolves the downloaded-code-cache folder under the caches path, reading the lazy value only
 * when invoked.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.Lazy

internal class DownloadedCodeCachePathProvider(private val cachesPath: Lazy<Path>) : () -> Path {
  override fun invoke(): Path = cachesPath.value.resolve("downloaded-code-cache")
}
