/*
 * Stores byte buffers as files under a root directory, one file per key and version. resolvePath
 * turns a dotted key into nested folders ending in "<last part>.<version>.json", and put, get and
 * remove all use it. put creates missing folders and the file, then writeFile overwrites it under
 * a file lock. get falls back to a flat file in the root when the nested read fails. Errors are
 * logged or swallowed, so callers get null instead of exceptions.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.tracing.span
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readBytes

internal class LocalStorageInDirectoryImpl(private val directory: Path) : LocalStorage {
  override fun put(key: LocalStorageKey, value: ByteBuffer) {
    span("localStorage.put") {
      val path = key.resolvePath()
      try {
        // writeFile opens without CREATE, so the file must already exist before it is called.
        if (!path.exists()) {
          path.createParentDirectories().createFile()
        }
        writeFile(path, value)
      }
      catch (e: Exception) {
        // Any failure, including a lock or I/O error, is logged and dropped, and put still returns
        // normally.
        LocalStorageInDirectory.logger.warn(e) { "Can't put value by key $key" }
      }
    }
  }

  fun writeFile(path: Path, content: ByteBuffer) {
    // TRUNCATE_EXISTING clears the old content so a shorter value leaves no stale trailing bytes,
    // and closing the channel through use releases the lock.
    FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { f ->
      f.lock()
      f.write(content, 0)
    }
  }

  override fun get(key: LocalStorageKey): ByteBuffer? {
    return span("localStorage.get") {
      val primaryRes = runCatching {
        key.resolvePath()
          .readBytes()
          .let { ByteBuffer.wrap(it) }
      }
      // fall back to a single file named after the whole key, without the version "0"
      primaryRes.recoverCatching {
        // For example, key "a.b" with version "3" reads directory/a.b.3.json.
        val fileName = if (key.version == "0") "${key.key}.json" else "${key.key}.${key.version}.json"
        val file = directory.resolve(fileName)
        ByteBuffer.wrap(Files.readAllBytes(file))
      }.onFailure {
        // A missing file is an expected miss and stays silent, and any other error is logged; get
        // returns null either way.
        if (it !is NoSuchFileException) {
          LocalStorageInDirectory.logger.warn { "Can't read value by key $key due to $it" }
        }
      }.getOrNull()
    }
  }

  override fun remove(key: LocalStorageKey): ByteBuffer? {
    val file = key.resolvePath()
    // The file is read before it is deleted so the old value can be returned. If the file is
    // missing, the result is null and the deletion does nothing.
    val result = runCatching { ByteBuffer.wrap(Files.readAllBytes(file)) }
    runCatching { file.deleteIfExists() }
    return result.getOrNull()
  }

  private fun LocalStorageKey.resolvePath(): Path {
    val keyParts = key.split('.') // every dot in the key becomes a new directory
    val resolvedPathWithoutVersion = keyParts.dropLast(1).fold(directory) { acc, part ->
      acc.resolve(part)
    }

    // For example, key "a.b.c" with version "2" resolves to directory/a/b/c.2.json.
    return resolvedPathWithoutVersion.resolve("${keyParts.last()}.$version.json")
  }
}
