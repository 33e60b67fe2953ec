/*
 * Checks the PGP signature of a ship descriptor when a remote-workspace ship uses a descriptor
 * other than the default. verifyShipDescriptor decides whether a check is needed and, on failure,
 * asks an UnverifiedShipHandler from the coroutine context whether to go on. checkSignature
 * downloads the key file through the context's HttpClientApi and writes the descriptor's signable
 * form to a temp file. It then runs the PGP verifier with the master key, turning every
 * verification failure into false.
 */
package fleet.dock.impl

import com.jetbrains.infra.pgpVerifier.JetBrainsPgpConstants
import com.jetbrains.infra.pgpVerifier.PgpSignaturesVerifier
import com.jetbrains.infra.pgpVerifier.PgpSignaturesVerifierLogger
import fleet.bundles.encodeToSignableString
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipProgress
import fleet.dock.api.ShipProgressReporting
import fleet.dock.api.ShipType
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.toPluginDescriptor
import fleet.net.HttpClientApi
import fleet.net.downloadFile
import fleet.tracing.spannedScope
import fleet.util.logging.KLoggers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import java.nio.file.Files
import kotlin.io.path.inputStream

suspend fun verifyShipDescriptor(shipId: ShipId, shipType: ShipType, descriptor: ShipDescriptor, defaultDescriptor: ShipDescriptor, shipProgressReporting: ShipProgressReporting) {
  spannedScope("verify ship descriptor") {
    // Any other ship type, or a descriptor equal to the default, returns without checking
    // anything.
    if (shipType == ConnectToRemoteWorkspace.type && defaultDescriptor != descriptor) {
      if (!checkSignature(descriptor, shipProgressReporting)) {
        coroutineContext[UnverifiedShipHandler]?.let { handler ->
          val unverifiedShipDescriptorRunnable = handler.processUnverifiedShipDescriptor(shipId, descriptor)
          // A false answer aborts with UnverifiedShipException, while true lets the unverified
          // descriptor proceed.
          if (!unverifiedShipDescriptorRunnable) {
            throw UnverifiedShipException("Couldn't run unverified ship descriptor")
          }
        } ?: require(false) {
          "Couldn't handle unverified ship, handler is absent"
        }
      }
    }
  }
}

private suspend fun checkSignature(shipDescriptor: ShipDescriptor, progressReporting: ShipProgressReporting): Boolean {
  val descriptor = shipDescriptor.toPluginDescriptor()
  val signature = descriptor.signature
  // A missing signature counts as a failed check rather than an error, so it reaches the handler
  // path.
  if (signature == null) {
    ShipVerification.logger.warn { "ship verification: signature is absent" }
    return false
  }
  val keys = run {
    progressReporting.report(ShipProgress.Progress("Downloading public key..."))
    val httpClientApi = currentCoroutineContext()[HttpClientApi]
    // These checks sit outside the try, so a missing client throws instead of returning false.
    checkNotNull(httpClientApi) { "must have an HttpClientApi in coroutine context" }
    val httpClient = httpClientApi.httpClient()
    checkNotNull(httpClient) { "must have an HttpClientApi in coroutine context" }
    try {
      httpClient.downloadFile("https://download.jetbrains.com/KEYS")
    }
    catch (t: Throwable) {
      ShipVerification.logger.warn(t) { "ship verification: failed to download public key" }
      // This returns from checkSignature itself, treating a failed key download as unverified.
      return false
    }
  }
  progressReporting.report(ShipProgress.Progress("Verification..."))
  val pgpVerifier = PgpSignaturesVerifier(object : PgpSignaturesVerifierLogger {
    override fun info(message: String) {
      ShipVerification.logger.debug { "ship verification: $message" }
    }
  })
  // the signed content of the descriptor is written to a temp file for the verifier
  val path = withContext(Dispatchers.IO) {
    Files.createTempFile("fleet-ship", "").also {
      Files.writeString(it, encodeToSignableString(descriptor))
    }
  }
  try {
    // verifySignature reports a bad signature by throwing, which the catch below maps to false.
    pgpVerifier.verifySignature(path, signature.bytes.inputStream(), keys.inputStream(),
                                JetBrainsPgpConstants.JETBRAINS_DOWNLOADS_PGP_MASTER_PUBLIC_KEY.byteInputStream())
  }
  catch (t: Throwable) {
    ShipVerification.logger.warn(t) { "ship verification: failed" }
    return false
  }
  finally {
    // The temp file is removed on both the success and the failure path.
    Files.deleteIfExists(path)
  }
  return true
}

private object ShipVerification {
  val logger = KLoggers.logger(ShipVerification::class)
}
