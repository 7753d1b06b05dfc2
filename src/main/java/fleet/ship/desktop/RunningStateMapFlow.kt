/*
 * Flow adapter that, on each collect, collects the upstream matches through
 * RunningStateMapCollector, so downstream sees bare ShipState values in their original order.
 */
package fleet.ship.desktop

import fleet.dock.api.ShipState
import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunningStateMapFlow(
  private val upstream: Flow<Match<ShipState>>
) : Flow<ShipState> {
  override suspend fun collect(collector: FlowCollector<ShipState>) {
    upstream.collect(RunningStateMapCollector(collector))
  }
}
