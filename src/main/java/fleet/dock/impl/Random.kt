/*
 * Makes random base-32 IDs from a per-thread SecureRandom.
 */
package fleet.dock.impl

import java.math.BigInteger
import java.security.SecureRandom

private val rnd = object : ThreadLocal<SecureRandom>() {
  override fun initialValue(): SecureRandom {
    return SecureRandom()
  }
}

private const val radix = 32
private const val len = 20

internal fun randomId(): String {
  // 128 bits give up to 26 digits; drop the first, keep 20.
  return BigInteger(128, rnd.get()).toString(radix).drop(1).take(len)
}
