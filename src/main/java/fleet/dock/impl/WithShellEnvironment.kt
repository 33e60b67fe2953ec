/*
 * Resolves environment variables and proxy settings by running a print-env command from the
 * distribution layout in a child process and decoding its output. If building the command, running
 * it or decoding it fails, it falls back to the JVM's own environment with no proxy map. The
 * public loadShellEnvironment opens a tracing span and converts its Duration timeout to
 * milliseconds for the internal overload, which waits for the process on the IO dispatcher.
 * withShellEnvironment starts one load and passes the environment and proxy maps, both taken from
 * that single result, to the caller's body as separate Deferreds. Process output is read while
 * waiting, and a process that overruns the timeout is forcibly killed.
 */
package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.async.useAll
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

internal suspend fun loadShellEnvironment(printEnvFile: Path, timeout: Long): ShellEnv {
  // Each of the three steps below catches its own failure, logs it and returns the JVM environment
  // with a null proxy map instead of throwing.
  val command = catching { createPrintEnvCommand(printEnvFile) }.onFailure { OsEnvironment.logger.error(it) { "failed to create command to resolve shell environment, will default to environment variables resolved by the JVM instead" } }.getOrNull() ?: return ShellEnv(System.getenv(), null)

  OsEnvironment.logger.info { "Trying to resolve shell environment using ${command.joinToString(" ")}" }
  val processResult = catching { runProcess(command, timeout) }.onFailure { OsEnvironment.logger.error(it) { "Failed to resolve shell environment using `${command.joinToString(" ")}`, will default to environment variables resolved by the JVM instead" } }.getOrNull() ?: return ShellEnv(System.getenv(), null)

  return catching { decodeProcessResult(processResult) }.onFailure { OsEnvironment.logger.error(it) { "Failed to decode result of `${command.joinToString(" ")}`: $processResult. will default to environment variables resolved by the JVM instead" } }.getOrDefault(ShellEnv(System.getenv(), null))
}

private fun createPrintEnvCommand(printEnvFile: Path): List<String> = printEnvCommand(printEnvFile)

// The timeout is in milliseconds. Waiting blocks a thread, so it runs on the IO pool.
private suspend fun runProcess(command: List<String>, timeout: Long): ProcessResult =
  withContext(Dispatchers.IO) { ProcessBuilder(command).start().waitAndGetOutput(timeout.milliseconds) }

private fun decodeProcessResult(processResult: ProcessResult): ShellEnv = decodeShellEnv(processResult)

suspend fun withShellEnvironment(
  distributionLayout: FleetDistributionLayout,
  body: suspend CoroutineScope.(environ: Deferred<Map<String, String>>, proxy: Deferred<Map<String, String>>) -> Unit,
) {
  spannedScope("withShellEnvironment") {
    // Both derived values await this one Deferred, so the print-env process runs once per call.
    val output = async { shellOutput(distributionLayout) }
    val environ = async {
      shellEnvironment(output.await())
    }
    val proxy = async {
      proxySettings(output.await())
    }

    useAll(output, environ, proxy) {
      body(environ, proxy)
    }
  }
}

/**
 * With the default, 20 seconds becomes 20000 ms for the Long overload, and waitOrKillOnTimeout
 * turns that back into 20 whole seconds.
 */
suspend fun loadShellEnvironment(printEnvFile: Path, timeout: Duration = 20.seconds): ShellEnv {
  return spannedScope("load shell environment") {
    runPrintEnv(printEnvFile, timeout)
  }
}

/**
 * Only the Duration overload accepts a single argument, so the 20-second default applies here.
 */
private suspend fun shellOutput(distributionLayout: FleetDistributionLayout): ShellEnv =
  loadShellEnvironment(distributionLayout.printenvFile())

private fun shellEnvironment(shellOutput: ShellEnv): Map<String, String> = shellOutput.env

// Proxy entries with a null value are dropped; no proxy map gives an empty one.
private fun proxySettings(shellOutput: ShellEnv): Map<String, String> =
  shellOutput.proxy.orEmpty().mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

private suspend fun runPrintEnv(printEnvFile: Path, timeout: Duration): ShellEnv =
  loadShellEnvironment(printEnvFile, timeout.inWholeMilliseconds)

// Each stream is read on an IO thread and awaited, so a cancelled wait returns even when a child
// left behind by a killed process still holds the stream open.
private suspend fun stdoutOf(process: Process): String =
  CompletableFuture.supplyAsync({ process.inputStream.readAllBytes().decodeToString() }, Dispatchers.IO.asExecutor()).await()

private suspend fun stderrOf(process: Process): String =
  CompletableFuture.supplyAsync({ process.errorStream.readAllBytes().decodeToString() }, Dispatchers.IO.asExecutor()).await()

private suspend fun Process.waitAndGetOutput(timeout: Duration): ProcessResult {
  val process = this
  return coroutineScope {
    // Both streams are drained while waiting, so the child cannot block on a full pipe buffer
    // before it exits.
    val stdout = async {
      stdoutOf(process)
    }
    val stderr = async {
      stderrOf(process)
    }

    // A failed check throws out of coroutineScope, which cancels both reader coroutines before the
    // exception leaves runProcess.
    check(process.waitOrKillOnTimeout(timeout)) { "Timed out resolving shell environment" }
    // exitValue is read only after waitOrKillOnTimeout returned true, so the process has already
    // exited.
    val exitCode = process.exitValue()

    // On a nonzero exit the message waits for both streams so that their full text appears in the
    // error.
    check(exitCode == 0) {
      val commandLine = process.info().commandLine().orElseGet { "<failed to resolve process command line>" }
      "$commandLine failed with code ${process.exitValue()}, stdout: `${stdout.await()}` stderr: `${stderr.await()}`"
    }
    ProcessResult(stdout.await(), stderr.await())
  }
}

// Returns true if the process exited in time, false if it had to be killed.
private fun Process.waitOrKillOnTimeout(timeout: Duration): Boolean {
  // The timeout is truncated to whole seconds: 1500 ms waits 1 second, and anything under 1000 ms
  // waits 0 seconds, which only checks whether the process has already exited.
  if (waitFor(timeout.inWholeSeconds, TimeUnit.SECONDS)) {
    return true
  }
  // After a forced kill, the process gets up to 200 ms to actually exit.
  if (destroyForcibly().waitFor(200L, TimeUnit.MILLISECONDS)) {
    return false
  }
  // Reaching this point means the kill was not confirmed, so an exception is thrown instead of
  // returning false.
  error("'${info().commandLine().orElseGet { "<failed to resolve process command line>" }}' timed out and failed to be killed, process might still be dangling!")
}
