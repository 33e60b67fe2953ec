// Stand-in for the platform coroutine utilities (fleet.util.async): handles, that is values
// provided by a running coroutine which keeps them alive until it is told to shut down.
package fleet.util.async

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class Handle<T>(val value: Deferred<T>, val job: Job, val shutdownSignal: CompletableJob) {
  suspend fun await(): T = value.await()

  suspend fun shutdownAndWait() {
    shutdownSignal.complete()
    job.join()
  }
}

// handle is a member, so callers reach it through the scope without an import.
interface HandleScope : CoroutineScope {
  fun <T> handle(block: suspend CoroutineScope.(provide: suspend CoroutineScope.(T) -> Unit) -> Unit): Handle<T>
}

private class HandleScopeImpl(scope: CoroutineScope) : HandleScope, CoroutineScope by scope {
  val handles = ConcurrentLinkedQueue<Handle<*>>()

  override fun <T> handle(block: suspend CoroutineScope.(provide: suspend CoroutineScope.(T) -> Unit) -> Unit): Handle<T> {
    val value = CompletableDeferred<T>()
    val shutdownSignal = Job()
    val job = launch {
      block { provided ->
        value.complete(provided)
        shutdownSignal.join()
      }
    }
    val handle = Handle(value, job, shutdownSignal)
    handles.add(handle)
    job.invokeOnCompletion { cause ->
      handles.remove(handle)
      // Awaiting callers fail instead of waiting forever when the block ends without a value.
      value.completeExceptionally(cause ?: IllegalStateException("handle finished without providing a value"))
    }
    return handle
  }
}

// When body ends, every handle still running is told to shut down, and the supervisor scope waits
// for their jobs.
suspend fun <T> handleScope(body: suspend HandleScope.() -> T): T = supervisorScope {
  val scope = HandleScopeImpl(this)
  try {
    scope.body()
  }
  finally {
    scope.handles.forEach { it.shutdownSignal.complete() }
  }
}
