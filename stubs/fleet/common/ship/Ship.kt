// Stands in for the absent platform package fleet.common.ship: the handler of a ship's own commands.
package fleet.common.ship

interface ShipCommandHandler {
  suspend fun perform(params: Map<String, *>): Any?
}
