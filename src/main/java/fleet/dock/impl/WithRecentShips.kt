package fleet.dock.impl

import fleet.dock.api.LocalStorage
import fleet.dock.api.LocalStorageKey
import fleet.dock.api.RecentShipInfo
import fleet.dock.api.RecentShips
import fleet.dock.api.RunningShipInfo
import fleet.dock.api.ShipId
import fleet.dock.api.getString
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.combineReduce
import fleet.util.async.use
import fleet.util.serialization.defaultJson
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.toImmutableList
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

private val RecentShipsKey: LocalStorageKey = LocalStorageKey("recent_ships", "2")

public suspend fun withRecentShips(
  localStorage: LocalStorage?,
  runningShips: StateFlow<Map<ShipId, RunningShipInfo>>,
  body: suspend CoroutineScope.(RecentShips) -> Unit,
) {
  spannedScope("with recent ships") {
    // Read once before the updater starts, so the body sees stored ships at once; a null storage
    // or a missing key gives an empty map.
    val recentShips = MutableStateFlow(readRecentShips(localStorage))
    // the updater job lives only as long as the body runs
    launch {
      updateRecentShips(runningShips, recentShips)
    }.use {
      body(RecentShips(recentShips, runningShips))
    }
  }
}

private suspend fun updateRecentShips(
  runningShips: Flow<Map<ShipId, RunningShipInfo>>,
  recentShips: MutableStateFlow<PersistentMap<ShipId, RecentShipInfo>>,
) {
  // transformLatest drops the previous per-ship flows whenever the running set changes. Results
  // are merged with putAll, so ships that stop running are never removed from recent ships.
  runningShips.transformLatest { ships ->
    emitAll(
      ships.map { (shipId, shipInfo) ->
        flow { emit(shipInfo) }
          .flatMapConcat { stateFlow ->
            mapInfo(stateFlow.name, stateFlow.paths.toImmutableList())
              .map {
                // Each ship contributes a one-entry map; combineReduce merges them starting from
                // an empty map.
                persistentHashMapOf(shipId to it)
              }
          }
      }.combineReduce(persistentHashMapOf()) { acc, shipMap ->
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
  if (recentShipsJson == null) {
    persistentHashMapOf()
  }
  else {
    try {
      defaultJson.decodeFromString(ShipsStateData.serializer(), recentShipsJson).ships.toPersistentHashMap()
    }
    catch (e: Throwable) {
      // Any decode failure is logged with the raw content and treated as having no recent ships.
      WithRecentShips.logger.error(e) { "couldn't restore recent ships, content: $recentShipsJson" }
      persistentHashMapOf()
    }
  }
}
