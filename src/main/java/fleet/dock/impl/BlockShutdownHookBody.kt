/*
 * Waits a bounded time for a completion job during shutdown and, if it does not finish, writes a
 * thread dump and, when debug probes are given, a coroutines dump into the logs directory, then
 * logs where they went. awaitShutdown builds BlockShutdownHookBody and runs it once, and both dump
 * files share one timestamp suffix. Errors while writing dumps are caught and reported through the
 * WithDockExit logger instead of being thrown.
 */
package fleet.dock.impl

import com.intellij.diagnostic.ThreadDumper
import fleet.util.logging.KLoggers
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import kotlin.io.path.writeText
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.withTimeoutOrNull

private class BlockShutdownHookBody(private val timeout: Long,
                                    private val job: CompletableJob,
                                    private val logsDirectoryPath: Path,
                                    private val debugProbes: FleetDebugProbes?) {
  suspend fun run() {
    // timeout scope
    withTimeoutOrNull(timeout) {
      // join returns Unit, so the timeout block yields null only when the timeout elapses, and
      // only then does control reach the dump branch.
      job.join()
    } ?: run {
      // Any I/O failure while dumping goes to onFailure and is logged, so it does not escape the
      // shutdown path.
      runCatching {
        logsDirectoryPath.let { logsPath ->
          val threadDump = ThreadDumper.dumpThreadsToString()
          // One timestamp is used for both file names so a thread dump and its coroutines dump can
          // be matched.
          val suffix = LocalDateTime.now()
          logsPath.resolve("shutdown-thread-dump-$suffix.txt").also {
            it.writeText(threadDump)
          }.let { tdPath ->
            if (debugProbes != null) {
              val debugProbesDump = logsPath.resolve("shutdown-coroutines-dump-$suffix.txt").also { cd ->
                PrintStream(Files.newOutputStream(cd)).use { ps ->
                  debugProbes.dumpCoroutines(ps)
                }
              }
              // Result is a pair of the thread dump path and the coroutines dump path, or null
              // when no probes are present.
              tdPath to debugProbesDump
            }
            else tdPath to null
          }
        }
      }.onSuccess { (threadDumpPath, coroutinesDumpPath) ->
        val scopeName = "body"
        // The coroutines dump is mentioned in the warning only when one was written.
        val extraMessage = if (coroutinesDumpPath != null) {
          ", coroutines dump written to '$coroutinesDumpPath'"
        }
        else ""
        WithDockExit.logger.warn { "Timed out waiting for [$scopeName] to complete, thread dump written to '$threadDumpPath'$extraMessage" }
      }.onFailure { ex ->
        WithDockExit.logger.error(ex) { "Timed out waiting for [${"body"}] to complete, but we failed to collect dumps" }
      }
    }
  }
}

/**
 * Run by the shutdown hook: waits at most timeout milliseconds for completion, then writes the dumps.
 */
internal suspend fun awaitShutdown(timeout: Long, completion: CompletableJob, logsDirectoryPath: Path, debugProbes: FleetDebugProbes?) {
  BlockShutdownHookBody(timeout, completion, logsDirectoryPath, debugProbes).run()
}

internal object WithDockExit {
  val logger = KLoggers.logger(WithDockExit::class)
}
