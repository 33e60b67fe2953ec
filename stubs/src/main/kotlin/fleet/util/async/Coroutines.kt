// Stand-in for the platform coroutine utilities (fleet.util.async): scoped jobs, error handling
// and flow helpers.
package fleet.util.async

import fleet.util.logging.KLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

// Runs body, then cancels the job and waits for it.
suspend fun <J : Job, R> J.use(body: suspend CoroutineScope.(J) -> R): R =
  try {
    coroutineScope { body(this@use) }
  }
  finally {
    withContext(NonCancellable) { cancelAndJoin() }
  }

suspend fun useAll(vararg jobs: Job, body: suspend CoroutineScope.() -> Unit) {
  try {
    coroutineScope(body)
  }
  finally {
    withContext(NonCancellable) { jobs.forEach { it.cancelAndJoin() } }
  }
}

// Like runCatching, but cancellation is passed on.
inline fun <T> catching(body: () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

suspend fun <T> withSupervisor(body: suspend CoroutineScope.() -> T): T = supervisorScope(body)

suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()

inline fun <reified T, R> List<Flow<T>>.combineReduce(initial: R, crossinline op: (R, T) -> R): Flow<R> =
  combine(this) { values -> values.fold(initial) { acc, value -> op(acc, value) } }

fun logExceptions(logger: () -> KLogger): CoroutineExceptionHandler =
  CoroutineExceptionHandler { context, e -> logger().error(e) { "Unhandled exception in $context" } }
