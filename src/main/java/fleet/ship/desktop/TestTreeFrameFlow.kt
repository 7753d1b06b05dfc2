/*
 * Flow adapter that turns the render loop's frame stream into per-window test node maps by
 * collecting upstream through a TestTreeFrameCollector that shares this window registry.
 */
package fleet.ship.desktop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import noria.Cell
import noria.ui.core.TestNode
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop

internal class TestTreeFrameFlow(
  private val upstream: Flow<RenderLoop.FrameInfo>,
  private val testDataRegistry: Map<Long, Cell<WindowData>>,
) : Flow<Map<Long, List<TestNode>>> {
  override suspend fun collect(collector: FlowCollector<Map<Long, List<TestNode>>>) {
    upstream.collect(TestTreeFrameCollector(collector, testDataRegistry))
  }
}
