/*
 * Waits ten seconds, then runs withFus with the Map kind and a MainFusSendBlock built from the
 * same HTTP client, region mapper, version and id generator. Only withFus receives the paths and
 * the state flow; the block gets its scope and FusApi when withFus invokes it.
 */
package fleet.dock.impl

import fleet.dock.api.DockPaths
import fleet.dock.connectors.fus.FusApiKind
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.withFus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.Duration.Companion.seconds

internal class MainFusRunner(
  private val httpClientApi: HttpClientApi,
  private val regionUrlMapper: suspend (region: String) -> String,
  private val dockPaths: DockPaths,
  private val dockVersion: String?,
  private val mainFusStateFlow: MutableStateFlow<Boolean>,
  private val anonymizedMachineIdGenerator: (recorderId: String, salt: String) -> String,
) {

  suspend fun run() {
    // delay is cancellable, so cancelling the caller during these ten seconds ends run without
    // ever calling withFus.
    delay(10.seconds)

    withFus(
      httpClientApi = httpClientApi,
      regionUrlMapper = regionUrlMapper,
      dockPaths = dockPaths,
      dockVersion = dockVersion,
      mainFusStateFlow = mainFusStateFlow,
      kind = FusApiKind.Map,
      null,
      anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
      block = MainFusSendBlock(
        httpClientApi = httpClientApi,
        regionUrlMapper = regionUrlMapper,
        dockVersion = dockVersion,
        anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
      )
    )
  }
}

/**
 * Sends the dock's machine id map with the statistics API it is given.
 */
private class MainFusSendBlock(
  private val httpClientApi: HttpClientApi,
  private val regionUrlMapper: suspend (region: String) -> String,
  private val dockVersion: String?,
  private val anonymizedMachineIdGenerator: (recorderId: String, salt: String) -> String,
) : suspend CoroutineScope.(FusApi) -> Unit {
  /**
   * Receives its coroutine scope and FusApi only at call time and passes both, with the stored
   * values, to runMainFus.
   */
  override suspend fun invoke(scope: CoroutineScope, api: FusApi) {
    // dockVersion must be non-null when the block is invoked; a null value throws
    // NullPointerException here, not when the block is constructed.
    scope.runMainFus(httpClientApi, regionUrlMapper, dockVersion!!, anonymizedMachineIdGenerator, api)
  }
}
