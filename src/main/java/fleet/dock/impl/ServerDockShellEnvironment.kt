/*
 * Starts the server dock inside nested scopes: a shell environment scope that yields two promises,
 * an anonymized machine id generator scope, and a coroutine scope. serverDockShellEnvironment
 * drops the shell environment promise and forwards the proxy promise, with its own arguments, to
 * execDockBlock. execDockBlock passes that unawaited proxy promise both to runWithShellEnvironment
 * and to the final launch call, which runs with a ServerDockMachineIdLambda receiver.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.fus.withAnonymizedMachineIdGenerator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

internal suspend fun serverDockShellEnvironment(distributionLayout: FleetDistributionLayout,
                                                dockPaths: DockPaths,
                                                dockVersion: String,
                                                startupStatistics: DockStartupStatistics,
                                                args: Array<String>,
                                                apiModuleLayer: ModuleLayer,
                                                shutdown: DockExit) {
  // The first block parameter is ignored, and withAnonymizedMachineIdGenerator supplies the
  // receiver that execDockBlock is called on.
  withShellEnvironment(distributionLayout) { shellEnvPromise, proxyPromise ->
    withAnonymizedMachineIdGenerator {
      // Only the proxy promise is passed on.
      execDockBlock(proxyPromise, dockPaths, dockVersion, startupStatistics, args, distributionLayout, apiModuleLayer, shutdown)
    }
  }
}

/**
 * Runs the dock with the proxy map in the coroutine context; the receiver is the anonymized machine
 * id generator.
 */
private suspend fun ((String, String) -> String).execDockBlock(proxySettings: Deferred<Map<String, String>>,
                                                              dockPaths: DockPaths,
                                                              dockVersion: String,
                                                              startupStatistics: DockStartupStatistics,
                                                              args: Array<String>,
                                                              distributionLayout: FleetDistributionLayout,
                                                              apiModuleLayer: ModuleLayer,
                                                              shutdown: DockExit) {
  // The generator is named here because inside with(ServerDockMachineIdLambda()) below, this
  // refers to that new receiver, not the generator.
  val anonymizedMachineIdGenerator = this
  // coroutineScope returns only after every coroutine started within it completes, and it rethrows
  // a child's failure. The trailing CompletableDeferred(null) is already completed with null, so
  // awaiting it never suspends.
  coroutineScope {
    // Only the proxy promise reaches this block, so no shell environment is handed on.
    runWithShellEnvironment(proxySettings, { _, _ ->
      with(ServerDockMachineIdLambda()) {
        // proxySettings is still a Deferred here, so waiting for the proxy map is left to the
        // callee.
        launch(proxySettings, dockPaths, dockVersion, anonymizedMachineIdGenerator, startupStatistics, args, distributionLayout,
               apiModuleLayer, shutdown)
      }
    }, CompletableDeferred(null))
  }
}
