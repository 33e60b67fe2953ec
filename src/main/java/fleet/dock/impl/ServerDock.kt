package fleet.dock.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private const val SHUTDOWN_TIMEOUT_MS = 60_000L

/**
 * Blocks the calling thread until b completes and returns its result.
 */
internal fun <T> sudoRunBlocking(
  context: CoroutineContext = EmptyCoroutineContext,
  b: suspend CoroutineScope.() -> T,
): T =
  runBlocking(context, b)
