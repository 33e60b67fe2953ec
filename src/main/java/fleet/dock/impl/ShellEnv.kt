/*
 * Serializable holder for shell environment variables and optional proxy settings.
 */
package fleet.dock.impl

import kotlinx.serialization.Serializable

/**
 * Both the proxy map and its individual values may be null.
 */
@Serializable
data class ShellEnv(
    val env: Map<String, String>,
    val proxy: Map<String, String?>?
)
