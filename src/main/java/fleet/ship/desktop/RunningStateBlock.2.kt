package fleet.ship.desktop

import fleet.dock.api.ShipState

/**
 * Each call builds a new running state with the same persistShip flag.
 */
internal class RunningStateBlock(val persistShip : Boolean): () -> ShipState {
  override fun invoke(): ShipState = runningState(persistShip)
}
