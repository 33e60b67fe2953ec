/*
 * Loads this dock's identity from local storage or creates one, saves it under the current key,
 * and runs a block with it in the coroutine context. readDockIdentity tries the current key, then
 * the older one, and makes two fresh random ids when neither holds JSON that parses. Writing back
 * after each read copies an identity found only under the older key onto the current one.
 */
package fleet.dock.impl

import fleet.dock.api.DockIdentity
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val DOCK_STATE1_KEY: LocalStorageKey = LocalStorageKey("dock_state1", "0")
internal val DOCK_IDENTITY_KEY: LocalStorageKey = LocalStorageKey("host_identity", "1")

suspend fun withDockIdentity(localStorage: LocalStorage, body: suspend CoroutineScope.(DockIdentity) -> Unit) =
  spannedScope("with dock identity") {
    val identity: DockIdentityImpl = span("read dock identity") {
      readDockIdentity(localStorage)
    }
    putString(
      localStorage,
      DOCK_IDENTITY_KEY,
      Json.encodeToString(DockIdentityImpl.serializer(), identity)
    )
    // The identity goes into the coroutine context, so code called from body can read it from
    // there.
    withContext(identity) {
      body(identity)
    }
  }
private fun readDockIdentity(localStorage: LocalStorage): DockIdentityImpl {
  // the older storage key is read when the current one holds nothing
  val value = getString(localStorage, DOCK_IDENTITY_KEY)
            ?: getString(localStorage, DOCK_STATE1_KEY)

  if (value != null) {
    val result = runCatching {
      defaultJson.decodeFromString(DockIdentityImpl.serializer(), value)
    }

    // A stored value that fails to parse is logged, then replaced by a new identity, which
    // withDockIdentity writes over it.
    result.onFailure { error ->
      WithDockIdentity.logger.error(error, "could not parse HostIdentity, generating new one")
    }

    result.getOrNull()?.let {
      return it
    }
  }

  return DockIdentityImpl(randomId(), randomId())
}

/**
 * This dock's identity: two random ids, kept in local storage and in the coroutine context.
 */
@Serializable
internal data class DockIdentityImpl(val id: String, val secret: String) : DockIdentity

private object WithDockIdentity {
  val logger = KLoggers.logger(WithDockIdentity::class)
}
