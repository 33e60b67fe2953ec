/*
 * Builds a command line that runs the given file with the argument shell-env.
 */
package fleet.dock.impl

import java.nio.file.Path

internal fun printEnvCommand(printEnvFile: Path): List<String> = listOf(
    printEnvFile.toString(),
    "shell-env"
)
