package fleet.dock.impl

import fleet.util.async.catching
import java.nio.file.Path

/**
 * Command, process and decode failures are logged rather than thrown; each falls back to the JVM's
 * own environment with a null second field.
 */
internal suspend fun loadShellEnvironment(printEnvFile: Path, timeout: Long): ShellEnv {
  val command = catching { createPrintEnvCommand(printEnvFile) }.onFailure { OsEnvironment.logger.error(it) { "failed to create command to resolve shell environment, will default to environment variables resolved by the JVM instead" } }.getOrNull() ?: return ShellEnv(System.getenv(), null)

  OsEnvironment.logger.info { "Trying to resolve shell environment using ${command.joinToString(" ")}" }
  val processResult = catching { runProcess(command, timeout) }.onFailure { OsEnvironment.logger.error(it) { "Failed to resolve shell environment using `${command.joinToString(" ")}`, will default to environment variables resolved by the JVM instead" } }.getOrNull() ?: return ShellEnv(System.getenv(), null)

  // Decoding runs only once the process has returned, and its failure log includes the raw process
  // result.
  return catching { decodeProcessResult(processResult) }.onFailure { OsEnvironment.logger.error(it) { "Failed to decode result of `${command.joinToString(" ")}`: $processResult. will default to environment variables resolved by the JVM instead" } }.getOrDefault(ShellEnv(System.getenv(), null))
}
