package fleet.dock.impl

import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.tracing.spannedScope
import fleet.util.async.useAll
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun withShellEnvironment(
  distributionLayout: FleetDistributionLayout,
  body: suspend CoroutineScope.(environ: Deferred<Map<String, String>>, proxy: Deferred<Map<String, String>>) -> Unit,
) {
  spannedScope("withShellEnvironment") {
    val scope0 = this

    // Shell output is produced once and shared by the environment and proxy parsers.
    val output = scope0.async { shellOutput(distributionLayout) }
    val environ = scope0.async {
      val shellOutput = output.await()
      shellEnvironment(shellOutput)
    }
    val proxy = scope0.async {
      val shellOutput = output.await()
      proxySettings(shellOutput)
    }

    useAll(output, environ, proxy) {
      body(environ, proxy)
    }
  }
}

suspend fun loadShellEnvironment(printEnvFile: Path, timeout: Duration = 20.seconds): ShellEnv {
  return spannedScope("load shell environment") {
    runPrintEnv(printEnvFile, timeout)
  }
}

private suspend fun Process.waitAndGetOutput(timeout: Duration): ProcessResult {
  val process = this
  return coroutineScope {
    // Both streams are drained concurrently while waiting; otherwise a process that fills a pipe
    // buffer could block and hit the timeout.
    val stdout = async {
      stdoutOf(process)
    }
    val stderr = async {
      stderrOf(process)
    }

    check(process.waitOrKillOnTimeout(timeout)) { "Timed out resolving shell environment" }
    val exitCode = process.exitValue()

    check(exitCode == 0) {
      val commandLine = process.info().commandLine().orElseGet { "<failed to resolve process command line>" }
      "$commandLine failed with code ${process.exitValue()}, stdout: `${stdout.await()}` stderr: `${stderr.await()}`"
    }
    ProcessResult(stdout.await(), stderr.await())
  }
}

// Returns true if the process exited in time, false if it had to be killed.
private fun Process.waitOrKillOnTimeout(timeout: Duration): Boolean {
  // Only whole seconds count: 1.9s waits 1s, and anything under a second waits 0.
  if (waitFor(timeout.inWholeSeconds, TimeUnit.SECONDS)) {
    return true
  }
  // A forcibly killed process gets 200 ms to exit; if it is still running, this throws instead of
  // returning.
  if (destroyForcibly().waitFor(200L, TimeUnit.MILLISECONDS)) {
    return false
  }
  error("'${info().commandLine().orElseGet { "<failed to resolve process command line>" }}' timed out and failed to be killed, process might still be dangling!")
}
