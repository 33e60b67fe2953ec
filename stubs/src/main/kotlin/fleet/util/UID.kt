// Stand-in for the platform utilities (fleet.util): an identifier kept as its text.
package fleet.util

data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun fromString(id: String): UID = UID(id)
  }
}
