/*
 * Unwraps each query Match into its ShipState and forwards it to the downstream collector, one
 * emission per match.
 */
package fleet.ship.desktop

import fleet.dock.api.ShipState
import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.FlowCollector

internal class RunningStateMapCollector(
  private val collector: FlowCollector<ShipState>
) : FlowCollector<Match<ShipState>> {
  override suspend fun emit(value: Match<ShipState>) {
    collector.emit(value.value)
  }
}
