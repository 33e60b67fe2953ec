/*
 * Suspends until the deferred trust manager is ready, then returns it.
 */
package fleet.dock.impl

import kotlinx.coroutines.Deferred
import javax.net.ssl.TrustManager

internal suspend fun awaitTrustManager(trustManagerDeferred: Deferred<TrustManager>) = trustManagerDeferred.await()
