// Stand-in for the licence client's token decoder (its names are kept as the dock's licence fetcher
// imports them). Decoding a licence token needs the licence server's key, which can't be had, so
// every decode is refused with an exception. Nothing is decoded.
package com.jetbrains.X.X

import com.jetbrains.X.l.q

class i private constructor() {
  companion object {
    fun X(key: Long, options: Any?): i = i()
  }

  fun X(key0: Char, key1: Char, token: q, key2: Int): Any? =
    throw IllegalStateException("licence token can't be decoded: the licence server's key is not available")
}
