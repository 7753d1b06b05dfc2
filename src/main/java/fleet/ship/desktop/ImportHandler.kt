/*
 * Stores a command handler in the kernel as an entity: importHandler runs inside a change and
 * creates one new entity whose required attribute holds the handler, so each call adds another
 * entity.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.ship.ShipCommandHandler

/**
 * Holds the ship's command handler in the frontend kernel; commands the ship does not know itself
 * go to it.
 */
internal class ShipCommandHandlerEntity(eid: EID) : Entity(eid) {
  val handler: ShipCommandHandler by handlerAttr

  companion object : EntityType.Of<ShipCommandHandlerEntity>("ShipCommandHandler", ::ShipCommandHandlerEntity) {
    val handlerAttr = required<ShipCommandHandler>("handler")
  }
}

internal fun ChangeScope.importHandler(handler: ShipCommandHandler) {
  ShipCommandHandlerEntity.new {
    it[ShipCommandHandlerEntity.handlerAttr] = handler
  }
}
