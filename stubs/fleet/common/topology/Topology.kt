// Stands in for the absent platform package fleet.common.topology: the file systems known by host; a
// workspace server registers its (local) host with this machine's OS.
package fleet.common.topology

import fleet.api.HostId
import java.util.concurrent.ConcurrentHashMap

enum class OsType { Linux, MacOS, Windows, Other }

class Filesystem(val hostId: HostId, val os: OsType) {
  companion object {
    private val known = ConcurrentHashMap<HostId, Filesystem>()

    fun lookup(hostId: HostId): Filesystem? = known[hostId]

    fun registerLocal(hostId: HostId) {
      val name = System.getProperty("os.name").orEmpty().lowercase()
      val os = when {
        name.startsWith("linux") -> OsType.Linux
        name.startsWith("mac") -> OsType.MacOS
        name.startsWith("windows") -> OsType.Windows
        else -> OsType.Other
      }
      known[hostId] = Filesystem(hostId, os)
    }
  }
}
