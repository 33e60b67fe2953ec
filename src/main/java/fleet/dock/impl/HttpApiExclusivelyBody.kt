/*
 * Decides what a starting instance does after trying to lock the address file. On a successful
 * lock, a block for the CSRF token file runs nested inside a block for the address file, with the
 * caller's body passed inward, and the result is SUCCESS. On a held lock, the run mode decides.
 * Class-list generation succeeds, post-installation fails with a NoDelay(0) policy, and the
 * default mode reads the running instance's address and token and forwards the arguments to it.
 * The retry policy and attempt counter are references shared with the caller.
 */
package fleet.dock.impl

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.net.HttpClientApi
import fleet.preferences.isFleetTestMode
import fleet.util.async.catching
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

/**
 * Bundles the inputs InnerBody needs so the token-file step can be started from inside the
 * address-file block.
 */
private class CsrfTokenFileBlock(
  private val csrfTokenFile: Path,
  private val shipScopeDeferred: Deferred<ShipScope>,
  private val recentShipsDeferred: Deferred<RecentShips>,
  private val host: String,
  private val port: Int,
  private val httpClientApi: HttpClientApi,
  private val localStorage: LocalStorage,
  private val dockApiVersion: String,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
  private val dockExit: DockExit,
  private val runMode: RunMode,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val addressFile: Path,
) {

  // Runs the inner body while the CSRF token file is held as the dock configuration file.
  suspend operator fun invoke(body: suspend CoroutineScope.(ExclusivityResult) -> Unit, scope: CoroutineScope) {
    // The token file is passed twice: once as the file for this block, and once as an InnerBody
    // argument.
    withDockConfigurationFile(csrfTokenFile, InnerBody(
      shipScopeDeferred,
      recentShipsDeferred,
      host,
      port,
      httpClientApi,
      localStorage,
      dockApiVersion,
      dockPaths,
      shipAutoUpdateEnabled,
      dockExit,
      runMode,
      protocolHandler,
      addressFile,
      csrfTokenFile,
      body
    ))
  }

}

/**
 * Handles the result of locking the address file: runs [body] if the lock was acquired,
 * or tries to send args to the already running instance if the file is locked.
 */
internal class HttpApiExclusivelyBody(
  private val addressFile: Path,
  private val runMode: RunMode,
  // shared with the caller, which reads the policy after this body has run
  private val retryPolicy: Ref.ObjectRef<RetryPolicy>,
  private val attempt: Ref.IntRef,
  private val csrfTokenFile: Path,
  private val shipScopeDeferred: Deferred<ShipScope>,
  private val recentShipsDeferred: Deferred<RecentShips>,
  private val host: String,
  private val port: Int,
  private val httpClientApi: HttpClientApi,
  private val localStorage: LocalStorage,
  private val dockApiVersion: String,
  private val dockPaths: DockPaths,
  private val shipAutoUpdateEnabled: Boolean,
  private val dockExit: DockExit,
  private val protocolHandler: Deferred<FleetProtocolHandler>,
  private val body: suspend (scope: CoroutineScope, exclusivityResult: ExclusivityResult) -> Unit,
  private val args: Array<String>,
  private val normalizedArgsDeferred: Deferred<Array<String>>,
) {
  suspend operator fun invoke(scope: CoroutineScope, lockingResult: LockingResult): ExclusivityResult {
    return when (lockingResult) {
      LockingResult.Success -> {
        // The token-file block runs nested inside the address-file block, so the body is started
        // from within both.
        withDockConfigurationFile(addressFile) {
          CsrfTokenFileBlock(
            csrfTokenFile = csrfTokenFile,
            shipScopeDeferred = shipScopeDeferred,
            recentShipsDeferred = recentShipsDeferred,
            host = host,
            port = port,
            httpClientApi = httpClientApi,
            localStorage = localStorage,
            dockApiVersion = dockApiVersion,
            dockPaths = dockPaths,
            shipAutoUpdateEnabled = shipAutoUpdateEnabled,
            dockExit = dockExit,
            runMode = runMode,
            protocolHandler = protocolHandler,
            addressFile = addressFile,
          ).invoke(body, this)
        }
        // SUCCESS is returned only after the nested calls have returned.
        ExclusivityResult.SUCCESS
      }
      LockingResult.Locked -> {
        when (runMode) {
          is RunMode.GenerateAppCdsClassList -> {
            // No forwarding is tried in this mode, and a held lock still counts as success.
            ExclusivityResult.SUCCESS
          }
          is RunMode.PostInstallation -> {
            Exclusivity.log.error("Another instance of Fleet is already running, this post-installation attempt will terminate without trying to forward its arguments to the already running instance")
            // The caller reads this shared reference after return, so replacing the policy with
            // NoDelay(0) is visible to it.
            retryPolicy.element = RetryPolicy.NoDelay(0)
            ExclusivityResult.FAILED
          }
          RunMode.Default -> {
            // Test mode suppresses the message. Attempt and times come from the shared references,
            // for example attempt #2 out of 5.
            if (!isFleetTestMode()) {
              "Another instance of Fleet is already running, will try to forward open request to it, attempt #${attempt.element} out of ${retryPolicy.element.times}]".let { msg ->
                Exclusivity.log.info(msg)
                println(msg)
              }
            }
            // This stays null unless forwarding completes, so a failure to read the address, read
            // the token or forward falls through to FAILED.
            var forwardResult: ExclusivityResult? = null
            // A read error is logged and turned into null, which skips the token read and the
            // forwarding.
            catching { readRunningInstanceAddress(addressFile) }.getOrElse { exc ->
              Exclusivity.log.error(exc, "failed to read port of the already running instance of Fleet from file $addressFile")
              null
            }?.let { address ->
              val client = httpClientApi.httpClient()
              catching { readCsrfToken(csrfTokenFile) }.getOrElse { exc ->
                Exclusivity.log.error(exc, "failed to read token of the already running instance of Fleet from file $csrfTokenFile")
                null
              }?.let { token ->
                catching {
                  // This receives the shared retry policy reference, and the policy is read again
                  // below only after this call returns.
                  forwardToRunningInstance(args, client, address, retryPolicy, protocolHandler, normalizedArgsDeferred, token = token)
                }.onFailure { exc ->
                  Exclusivity.log.error(exc, "failed to forward open request to the already running instance of Fleet")
                }.onSuccess {
                  forwardResult = ExclusivityResult.REQUEST_SENT
                }
                // The delay runs whether forwarding succeeded or failed, but only when both the
                // address and the token were read.
                when (val policy = retryPolicy.element) {
                  is RetryPolicy.WithDelay -> delay(policy.delay)
                  is RetryPolicy.NoDelay -> Unit
                }
              }
            }
            forwardResult ?: ExclusivityResult.FAILED
          }
        }
      }
    }
  }
}
