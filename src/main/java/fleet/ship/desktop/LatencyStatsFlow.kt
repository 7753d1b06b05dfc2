/*
 * Wraps a flow of name-to-double pairs so that collecting it yields LatencyStats, with each pair
 * converted by LatencyStatsCollector.
 */
package fleet.ship.desktop

import fleet.frontend.ui.internal.LatencyStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LatencyStatsFlow(private val upstream: Flow<Pair<String, Double>>) : Flow<LatencyStats> {
  override suspend fun collect(collector: FlowCollector<LatencyStats>) {
    return upstream.collect(LatencyStatsCollector(collector))
  }
}
