// Stands in for the absent platform package fleet.common.fs: file system addresses and the shared
// workspace root entities.
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId

data class FsAddress(val hostId: HostId?, val path: List<String>)

class SharedWorkspaceRootEntity(eid: EID) : Entity(eid) {
  val dirAddress: FsAddress by dirAddressAttr
  val presentableName: String by presentableNameAttr

  companion object : EntityType.Of<SharedWorkspaceRootEntity>("SharedWorkspaceRoot", ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = required<FsAddress>("dirAddress")
    val presentableNameAttr = required<String>("presentableName")
  }
}

/** Marks that the initial shared workspace roots were opened. */
class InitialSharedWorkspaceRootsInitializedEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<InitialSharedWorkspaceRootsInitializedEntity>(
    "InitialSharedWorkspaceRootsInitialized", ::InitialSharedWorkspaceRootsInitializedEntity)
}
