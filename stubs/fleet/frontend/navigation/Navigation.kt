// Stands in for the absent platform package fleet.frontend.navigation: the view entity of an opened file.
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.fs.FsAddress

class ViewEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<ViewEntity>("View", ::ViewEntity) {
    val fileAddressAttr = optional<FsAddress>("fileAddress")
  }
}
