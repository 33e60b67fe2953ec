/*
 * Ties coroutine work to JVM shutdown through shutdown hooks and a Job used as a finish signal.
 * blockShutdown keeps a hook that, on shutdown, blocks in awaitShutdown with that Job;
 * withDockExit gives the body a DockExit whose join returns after quit or JVM shutdown. The
 * deprecated overload nests the second inside the first.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

suspend fun blockShutdown(
  timeout: Long,
  logsDirectoryPath: Path,
  debugProbes: FleetDebugProbes?,
  body: suspend CoroutineScope.() -> Unit,
) {

  // Completed only in finally, so the hook can tell whether body has finished.
  val completion = Job()

  val shutdownHook = Thread({
                              runBlocking(Dispatchers.Default) {
                                awaitShutdown(timeout, completion, logsDirectoryPath, debugProbes)
                              }
                            }, "blockShutdown")

  Runtime.getRuntime().addShutdownHook(shutdownHook)

  try {
    coroutineScope(body)
  }
  finally {
    // Completed before the hook is removed, so a hook that is already running sees the body as
    // done.
    completion.complete()
    try {
      Runtime.getRuntime().removeShutdownHook(shutdownHook)
    }
    catch (e: IllegalStateException) {
      // the JVM is already shutting down; the hook cannot be removed
    }
  }
}

suspend fun withDockExit(
  name: String,
  body: suspend CoroutineScope.(DockExit) -> Unit,
) {
  // Completed by quit or by the shutdown hook, whichever comes first; a second complete call has
  // no effect.
  val completion = Job()

  val shutdownHook = Thread(
    { completion.complete() },
    name
  )
  Runtime.getRuntime().addShutdownHook(shutdownHook)

  val dockExit = object : DockExit {
    override fun quit() {
      completion.complete()
    }

    override suspend fun join() {
      completion.join()
    }
  }

  try {
    // The DockExit is also put into the coroutine context, so code inside body can look it up
    // there.
    withContext(dockExit) {
      body(dockExit)
    }
  }
  finally {
    try {
      Runtime.getRuntime().removeShutdownHook(shutdownHook)
    }
    catch (e: IllegalStateException) {
      // the JVM is already shutting down; the hook cannot be removed
    }
  }
}

@Deprecated(
  level = DeprecationLevel.WARNING,
  message = ""
)
suspend fun withDockExit(
  name: String,
  timeout: Long,
  logsDirectoryPath: Path,
  debugProbes: FleetDebugProbes?,
  body: suspend CoroutineScope.(DockExit) -> Unit,
) {
  blockShutdown(
    timeout = timeout,
    logsDirectoryPath = logsDirectoryPath,
    debugProbes = debugProbes
  ) {
    withDockExit(name, body)
  }
}
