// Stand-in for the licence client's token holder (its names are kept as the dock's licence fetcher
// imports them): it holds a licence token's content as given.
package com.jetbrains.X.l

class q private constructor(private val content: Any?) {
  companion object {
    fun X(text: String): q = q(text)
  }

  fun X(): Any? = content
}
