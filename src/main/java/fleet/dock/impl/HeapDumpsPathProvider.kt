/*
 * Resolves heapDumps under the caches path, forcing the lazy value on invocation.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.Lazy

internal class HeapDumpsPathProvider(private val cachesPath: Lazy<Path>) : () -> Path {
  override fun invoke(): Path = cachesPath.value.resolve("heapDumps")
}
