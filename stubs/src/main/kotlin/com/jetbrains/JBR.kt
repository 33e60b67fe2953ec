// Stand-in for the runtime's extension API (com.jetbrains.JBR): this runtime has none, so there
// is no jstack service.
package com.jetbrains

object JBR {
  interface Jstack {
    fun includeInfoFrom(provider: (() -> String)?)
  }

  fun getJstack(): Jstack? = null
}
