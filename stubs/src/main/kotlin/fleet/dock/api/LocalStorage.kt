// Stand-in for the dock API (fleet.dock.api): the dock's local storage of versioned keys.
package fleet.dock.api

import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The storage key [key] in its [version]; values of one key in two versions are kept apart.
 */
data class LocalStorageKey(val key: String, val version: String)

interface LocalStorage : CoroutineContext.Element {
  companion object : CoroutineContext.Key<LocalStorage>

  override val key: CoroutineContext.Key<*> get() = LocalStorage

  fun put(key: LocalStorageKey, value: ByteBuffer)

  /**
   * The value stored under key, or null when there is none.
   */
  fun get(key: LocalStorageKey): ByteBuffer?

  /**
   * Removes the value stored under key and gives it back (null when there was none).
   */
  fun remove(key: LocalStorageKey): ByteBuffer?
}

/**
 * The value stored under key as UTF-8 text, or null when there is none.
 */
fun LocalStorage.getString(key: LocalStorageKey): String? =
  get(key)?.let { Charsets.UTF_8.decode(it).toString() }

@JvmName("getStringOf")
fun getString(localStorage: LocalStorage, key: LocalStorageKey): String? = localStorage.getString(key)

fun putString(localStorage: LocalStorage, key: LocalStorageKey, value: String) {
  localStorage.put(key, Charsets.UTF_8.encode(value))
}

/**
 * A state kept in local storage as text: [state] starts with the stored value (null when there is
 * none) and its last non-null value is stored back (see fleet.dock.connectors.withState).
 */
class LocalStorageState(val state: MutableStateFlow<String?>)
