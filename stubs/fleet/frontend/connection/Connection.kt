// Stands in for the absent platform package fleet.frontend.connection: the supervised ship state entity.
package fleet.frontend.connection

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.connectors.SupervisedShipParams

data class SupervisedShipState(val shipParams: SupervisedShipParams, val supervisorName: String, val hostName: String)

class SupervisedShipStateEntity(eid: EID) : Entity(eid) {
  val value: SupervisedShipState? by valueAttr

  companion object : EntityType.Of<SupervisedShipStateEntity>("SupervisedShipState", ::SupervisedShipStateEntity) {
    val valueAttr = optional<SupervisedShipState>("value")
  }
}
