/*
 * Tests the state the dock keeps on disk. This covers how LocalStorage lays out versioned keys as
 * files and falls back to older files, whether recent ships survive a restart, and how the dock
 * identity is created, kept, replaced and moved from an older stored form. JUnit injects a fresh
 * temporary directory into dir for each test, so the tests don't share files.
 */
package fleet.dock.impl

import fleet.dock.api.DockIdentity
import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.Ship
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.util.serialization.defaultJson
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class StateOnDiskTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `storage keeps versioned keys in nested files and reads the fallback file`() = runBlocking<Unit> {
    // The storage is taken from the coroutine context that inDirectory sets up, which is how code
    // inside a block would find it.
    LocalStorage.inDirectory(dir) {
      val storage = coroutineContext[LocalStorage]!!
      val key = LocalStorageKey("ships.state", "1")
      putString(storage, key, "a longer first value")
      // The key name is split at its dot into directories, so "ships.state" with version "1"
      // becomes ships/state.1.json.
      assertTrue(dir.resolve("ships/state.1.json").exists())
      // The shorter value must replace the longer one entirely, with no leftover bytes from the
      // earlier text.
      putString(storage, key, "short")
      assertEquals("short", storage.getString(key))
      // Each version is its own entry, so version "2" of the same key name is absent.
      assertNull(storage.getString(LocalStorageKey("ships.state", "2")))
      assertNull(storage.get(LocalStorageKey("missing", "0")))

      // remove returns the removed bytes, which decode back to the stored text.
      assertEquals("short", storage.remove(key)?.let { Charsets.UTF_8.decode(it).toString() })
      assertFalse(dir.resolve("ships/state.1.json").exists())
      assertNull(storage.get(key))
      // A second remove of the same key finds nothing and gives null.
      assertNull(storage.remove(key))

      // the fallback is one file at the top named after the whole key, without version "0"
      dir.resolve("old.state.json").writeText("v0")
      dir.resolve("old.state.3.json").writeText("v3")
      // Version "0" reads the top-level file named after the whole key, and version "3" reads the
      // top-level file that adds the version.
      assertEquals("v0", storage.getString(LocalStorageKey("old.state", "0")))
      assertEquals("v3", storage.getString(LocalStorageKey("old.state", "3")))
      // After a write, reads give the new value instead of the old top-level file.
      putString(storage, LocalStorageKey("old.state", "3"), "new")
      assertEquals("new", storage.getString(LocalStorageKey("old.state", "3")))
    }
  }

  @Test
  fun `recent ships survive a restart and bad stored content restores as empty`() = runBlocking<Unit> {
    val storage = LocalStorage.inDirectory(dir)
    // A minimal ship whose state reports "running"; the code under test only reads it, so within
    // is never called.
    val ship = object : Ship {
      override val state = MutableStateFlow(mapOf("status" to "running"))
      override fun perform(method: String, args: Map<String, String>) = CompletableDeferred<String?>(null)
      override suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit) { error("unused") }
    }
    val handle = object : ShipHandle {
      override suspend fun within(body: suspend CoroutineScope.(Ship) -> Unit) { error("unused") }
      override fun shutdown() {}
      override suspend fun join() {}
      override suspend fun await(): Ship = ship
      override fun shipIfCompleted(): Ship = ship
    }
    val id = ShipId("s1")
    val running = MutableStateFlow(mapOf(id to RunningShipInfo(ShipType("workspace"), ShipParams("{\"p\":1}"), emptyMap(),
                                                               ShipDescriptor("ship", ShipDescriptor.Version("1.0.0")), handle,
                                                               mapOf("m" to "1"))))
    withTimeout(10.seconds) {
      // Returns as soon as the recent-ships state includes the running ship, which lets its
      // recording finish before the block ends.
      withRecentShips(storage, running) { recent -> recent.state.first { id in it } }
      // Nothing is running now, so the ship can only come from what the previous block stored.
      withRecentShips(storage, MutableStateFlow(emptyMap())) { recent ->
        val info = recent.state.value[id]!!
        assertEquals(ShipType("workspace"), info.shipType)
        assertEquals(ShipParams("{\"p\":1}"), info.shipParams)
        assertEquals(mapOf("status" to "running"), info.shipState)
        assertEquals("ship", info.shipBundleDescriptor?.name)
      }
      // Stored content that can't be parsed as JSON under the key the recent ships use, version
      // "2", is restored as an empty map rather than failing.
      putString(storage, LocalStorageKey("recent_ships", "2"), "{not json")
      withRecentShips(storage, MutableStateFlow(emptyMap())) { recent -> assertTrue(recent.state.value.isEmpty()) }
    }
  }

  @Test
  fun `dock identity is kept and moved from the old key`() = runBlocking<Unit> {
    val storage = LocalStorage.inDirectory(dir)
    var first: DockIdentity? = null
    withDockIdentity(storage) { identity ->
      assertSame(identity, coroutineContext[DockIdentity])
      first = identity
    }
    // The second call reads back the identity stored by the first.
    withDockIdentity(storage) { identity -> assertEquals(first, identity) }

    putString(storage, DOCK_IDENTITY_KEY, "garbage")
    // A stored value that can't be decoded is replaced by a newly created identity.
    withDockIdentity(storage) { identity -> assertNotEquals(first, identity) }

    // the old key's value, as the top-level fallback file of version "0"
    val oldStorage = LocalStorage.inDirectory(dir.resolve("old"))
    // writeText does not create parent directories, so the directory is made first.
    dir.resolve("old").toFile().mkdirs()
    dir.resolve("old/dock_state1.json").writeText("""{"id":"old-id","secret":"old-secret"}""")
    val old = DockIdentityImpl("old-id", "old-secret")
    withDockIdentity(oldStorage) { identity -> assertEquals(old, identity) }
    // The old identity was also written under the current key, so later reads no longer depend on
    // the old file.
    assertEquals(old, defaultJson.decodeFromString(DockIdentityImpl.serializer(), oldStorage.getString(DOCK_IDENTITY_KEY)!!))
  }
}
