// Stands in for the absent platform package fleet.util: the UID value type and the local host name.
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun fromString(s: String): UID {
      require(s.isNotBlank()) { "blank UID" }
      return UID(s)
    }

    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

object NetUtils {
  fun localHost(): String = "127.0.0.1"
}
