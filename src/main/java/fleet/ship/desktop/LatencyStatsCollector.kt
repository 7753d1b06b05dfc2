/*
 * Adapts each collected value, expected to be a Pair, into a LatencyStats and forwards it to the
 * downstream collector.
 */
package fleet.ship.desktop

import fleet.frontend.ui.internal.LatencyStats
import kotlinx.coroutines.flow.FlowCollector

class LatencyStatsCollector<T>(private val downstream: FlowCollector<LatencyStats>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Casts throw ClassCastException unless the first element is a String and the second a Number.
    return downstream.emit((value as Pair<*, *>).let { LatencyStats(it.first as String, (it.second as Number).toDouble()) })
  }
}
