/*
 * Places preferences.json inside the config directory, forcing the lazy config path only when
 * invoked.
 */
package fleet.dock.impl

import java.nio.file.Path
import kotlin.Lazy

internal class PreferencesPathProvider(private val configPath: Lazy<Path>) : () -> Path {
  override fun invoke(): Path = resolvePreferencesPath(configPath.value)
}

/**
 * Shared with callers holding an already resolved config path.
 */
internal fun resolvePreferencesPath(configPath: Path): Path = configPath.resolve("preferences.json")
