/*
 * Keeps a persisted map of recently seen ships while a caller's block runs. Saved entries are read
 * from local storage into a state flow. An updater job then folds the live state of every running
 * ship into that map, adding or replacing entries but never removing them. A writer stores the
 * whole map on each change and once more after the block returns. Entries are turned into JSON
 * through a serializable form, and stored data that can't be read is logged and treated as empty.
 */
package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.api.getString
import fleet.dock.api.putString
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.async.combineReduce
import fleet.util.async.use
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.toPersistentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

private val RecentShipsKey: LocalStorageKey = LocalStorageKey("recent_ships", "2")

public suspend fun withRecentShips(
  localStorage: LocalStorage?,
  runningShips: StateFlow<Map<ShipId, RunningShipInfo>>,
  body: suspend CoroutineScope.(RecentShips) -> Unit,
) {
  spannedScope("with recent ships") {
    // Starts from what the last session saved; with no storage this is an empty map.
    val recentShips = MutableStateFlow(readRecentShips(localStorage))
    // the updater job lives only as long as the body runs
    launch {
      // every change is written back, so the recent ships survive a restart
      launch { recentShips.collect { ships -> writeRecentShips(localStorage, ships) } }
      updateRecentShips(runningShips, recentShips)
    }.use {
      WithRecentShipsBlock(body, RecentShips(recentShips, runningShips)).run(this)
    }
    // the writer ends with the updater, so the last change is written here
    writeRecentShips(localStorage, recentShips.value)
  }
}

private suspend fun updateRecentShips(
  runningShips: Flow<Map<ShipId, RunningShipInfo>>,
  recentShips: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>,
) {
  // transformLatest cancels the per-ship flows of an old snapshot as soon as the running set
  // changes, so only ships in the newest snapshot are followed. Each one-entry map is merged with
  // putAll into an accumulator that starts empty. The result is then added to the recent map, so a
  // ship that stops running keeps its last recorded entry.
  runningShips.transformLatest { ships ->
    emitAll(
      ships.map { (shipId, shipInfo) ->
        flow { emit(shipInfo) }
          .flatMapConcat { runningShipInfo ->
            mapInfo(runningShipInfo)
              .map {
                // A one-entry map lets the reduce step merge each ship with putAll.
                persistentHashMapOf(shipId to it)
              }
          }
      }.combineReduce(persistentHashMapOf<ShipId, RecentShipInfo>()) { acc, shipMap ->
        acc.putAll(shipMap)
      }
    )
  }.collect { freshShips ->
    recentShips.update { currentShips ->
      currentShips.putAll(freshShips)
    }
  }
}

private fun readRecentShips(localStorage: LocalStorage?): PersistentMap<ShipId, RecentShipInfo> = span("read recent ships") {
  val recentShipsJson: String? = localStorage?.getString(RecentShipsKey)
  // Missing storage and a missing saved value both give an empty map.
  if (recentShipsJson == null) {
    persistentHashMapOf()
  }
  else {
    try {
      defaultJson.decodeFromString(ShipsStateData.serializer(), recentShipsJson).ships.toPersistentHashMap()
    }
    catch (e: Throwable) {
      // Bad JSON is logged along with its content and then dropped, so start-up goes on with an
      // empty map.
      WithRecentShips.logger.error(e) { "couldn't restore recent ships, content: $recentShipsJson" }
      persistentHashMapOf()
    }
  }
}

private fun writeRecentShips(localStorage: LocalStorage?, ships: Map<ShipId, RecentShipInfo>) {
  // The whole map is encoded on every call; with no storage nothing is written.
  localStorage?.let { putString(it, RecentShipsKey, defaultJson.encodeToString(ShipsStateData.serializer(), ShipsStateData(ships))) }
}

internal fun RecentShips(
  recentShips: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>,
  runningShips: StateFlow<Map<ShipId, RunningShipInfo>>,
): RecentShipsView = RecentShipsView(recentShips, runningShips)

// A running ship as a recent ship, following its state; a ship that fails to start gives nothing.
private fun mapInfo(shipInfo: RunningShipInfo): Flow<RecentShipInfo> = flow {
  // If the ship can't be obtained, the flow ends without emitting, so this ship adds no entry to
  // the combined map.
  val ship = catching { shipInfo.handle.ship() }.getOrNull() ?: return@flow
  emitAll(ship.state.map { state ->
    RecentShipInfo(shipInfo.shipType, shipInfo.shipParams, state, shipInfo.shipBundleDescriptor, shipInfo.meta)
  })
}

/**
 * Wraps the map in an object, so the JSON has a named ships field; the values use the custom
 * serializer below.
 */
@Serializable
internal class ShipsStateData(val ships: Map<ShipId, @Serializable(with = RecentShipInfoSerializer::class) RecentShipInfo>)

// A recent ship is stored in its serializable form.
private object RecentShipInfoSerializer : KSerializer<RecentShipInfo> {
  /**
   * Reusing this descriptor keeps the declared shape the same as the form that is actually
   * encoded.
   */
  override val descriptor: SerialDescriptor = RecentShipInfoSerializable.serializer().descriptor

  override fun serialize(encoder: Encoder, value: RecentShipInfo) {
    encoder.encodeSerializableValue(RecentShipInfoSerializable.serializer(), with(value) {
      // Ship type and parameters are stored as their raw type and config values, and they are
      // wrapped again when read.
      RecentShipInfoSerializable(shipType.type, shipParams.config, shipState, shipBundleDescriptor, meta)
    })
  }

  override fun deserialize(decoder: Decoder): RecentShipInfo =
    with(decoder.decodeSerializableValue(RecentShipInfoSerializable.serializer())) {
      RecentShipInfo(ShipType(shipType), ShipParams(shipParams), shipState, shipBundleDescriptor, meta)
    }
}

private object WithRecentShips {
  /**
   * Gives the file's top-level functions a named logger.
   */
  val logger = KLoggers.logger(WithRecentShips::class)
}
