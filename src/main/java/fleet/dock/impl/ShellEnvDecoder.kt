/*
 * Parses a process result's stdout as JSON into ShellEnv using defaultJson.
 */
package fleet.dock.impl

import fleet.util.serialization.defaultJson
import kotlinx.serialization.decodeFromString

internal fun decodeShellEnv(processResult: ProcessResult): ShellEnv =
    defaultJson.decodeFromString<ShellEnv>(processResult.stdout)
