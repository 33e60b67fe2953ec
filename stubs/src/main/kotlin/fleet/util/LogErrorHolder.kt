// Stand-in for the platform utilities (fleet.util): a logged error in serializable form.
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
data class LogErrorHolder(val message: String, val throwable: ThrowableHolder)

@Serializable
data class ThrowableHolder(val className: String, val message: String?, val stackTrace: List<String>, val cause: ThrowableHolder?)
