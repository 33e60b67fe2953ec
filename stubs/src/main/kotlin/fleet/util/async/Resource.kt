// Stand-in for the platform coroutine utilities (fleet.util.async): resources, values that exist
// only while a consumer uses them.
package fleet.util.async

import fleet.util.logging.KLoggers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun interface Resource<out T> {
  suspend fun use(body: suspend CoroutineScope.(T) -> Unit)
}

fun <T> resource(producer: suspend (CoroutineScope, consumer: suspend (T) -> Unit) -> Unit): Resource<T> =
  Resource { body ->
    coroutineScope {
      producer(this) { value ->
        coroutineScope { body(value) }
      }
    }
  }

// The consumer gets the value as a Deferred at once, while the resource starts alongside it; the
// resource is released when the consumer ends.
fun <T> Resource<T>.async(): Resource<Deferred<T>> =
  Resource { body ->
    coroutineScope {
      val value = CompletableDeferred<T>()
      val released = Job()
      val job = launch {
        this@async.use { provided ->
          value.complete(provided)
          released.join()
        }
      }
      job.invokeOnCompletion { cause ->
        value.completeExceptionally(cause ?: IllegalStateException("resource finished without providing a value"))
      }
      try {
        body(value)
      }
      finally {
        released.complete()
      }
    }
  }

private val trackLogger = KLoggers.logger("fleet.util.async.track")

fun <T> Resource<T>.track(name: String): Resource<T> =
  Resource { body ->
    trackLogger.debug { "resource [$name] acquired" }
    try {
      this@track.use(body)
    }
    finally {
      trackLogger.debug { "resource [$name] released" }
    }
  }

fun <T> Deferred<T>.track(name: String): Deferred<T> = also {
  invokeOnCompletion { cause -> trackLogger.debug { "[$name] completed" + (cause?.let { " with $it" } ?: "") } }
}
