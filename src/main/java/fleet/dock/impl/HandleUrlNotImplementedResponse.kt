package fleet.dock.impl

import kotlinx.serialization.Serializable

/**
 * The 501 answer of a post-installation dock to a forwarded URL: whether its post-installation step
 * is optional, and whether it agrees to be shut down (only an optional step does).
 */
@Serializable
internal data class HandleUrlNotImplementedResponse(
  val optional: Boolean,
  val consentToShutdown: Boolean = optional,
)
