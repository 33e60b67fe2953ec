package fleet.dock.impl

import kotlin.time.Duration

/**
 * How many times the exclusivity lock is tried, and how long to wait after a forwarded request.
 */
internal sealed class RetryPolicy {
  abstract val times: Int

  data class NoDelay(override val times: Int) : RetryPolicy()

  data class WithDelay(override val times: Int, val delay: Duration) : RetryPolicy()
}
