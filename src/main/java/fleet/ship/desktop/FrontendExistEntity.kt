/*
 * Declares a database entity type, FrontendExist, whose two Long attributes are optional, so each
 * reads null until it is set; the companion holds the attribute handles that writers set.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/**
 * Durable singleton kept by frontendExists: when the frontend storage was created and last loaded,
 * in epoch millis.
 */
class FrontendExistEntity(eid: EID) : Entity(eid) {
  val creationTime: Long? by creationTimeAttr
  val lastLoadedTime: Long? by lastLoadedTimeAttr

  companion object : EntityType.Of<FrontendExistEntity>("FrontendExist", ::FrontendExistEntity) {
    val creationTimeAttr = optional<Long>("creationTime")
    val lastLoadedTimeAttr = optional<Long>("lastLoadedTime")
  }
}
