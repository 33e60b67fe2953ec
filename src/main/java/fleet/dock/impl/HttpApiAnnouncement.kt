package fleet.dock.impl

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun announceHttpApi(
  body: suspend ((Pair<String, Int>) -> Unit),
  addressFile: Path,
  csrfTokenFile: Path,
  csrfToken: String,
  host: String,
  port: Int,
) {
  val address = "$host:$port"
  println("Dock HTTP Api listening to $address")
  // Blocking file writes run on the IO pool, and cancellation interrupts them.
  runInterruptible(Dispatchers.IO) {
    Files.writeString(addressFile, "$address\n")
    Files.writeString(csrfTokenFile, csrfToken)
  }

  // Invoked only after both files have been written.
  body(host to port)
}

/**
 * The body that runs once the HTTP API listens on host and port: it announces the API, then runs
 * body with the address.
 */
internal fun httpApiLambda(
  body: suspend (httpAddress: Pair<String, Int>) -> Unit,
  addressFile: Path,
  csrfTokenFile: Path,
  csrfToken: String,
): suspend CoroutineScope.(String, Int) -> Unit = { host, port ->
  announceHttpApi(body, addressFile, csrfTokenFile, csrfToken, host, port)
}
