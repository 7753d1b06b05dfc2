/*
 * Rebuilds the test node map on every rendered frame: for each registered window id it reads the
 * window data without reactive tracking and converts the transparent nodes under its focus root
 * into TestNodes.
 */
package fleet.ship.desktop

import kotlinx.coroutines.flow.FlowCollector
import noria.Cell
import noria.readNonReactive
import noria.ui.core.TestNode
import noria.ui.core.WindowData
import noria.ui.core.allTransparentNodes
import noria.ui.core.toTestNode
import noria.ui.loop.RenderLoop

internal class TestTreeFrameCollector(
  private val collector: FlowCollector<Map<Long, List<TestNode>>>,
  private val testDataRegistry: Map<Long, Cell<WindowData>>
) : FlowCollector<RenderLoop.FrameInfo> {
  override suspend fun emit(value: RenderLoop.FrameInfo) {
    // The frame only triggers the rebuild; the result keeps the registry's window ids as keys, so
    // an empty registry emits an empty map.
    val testNodes = testDataRegistry.mapValues { (_, dataCell) ->
      val windowData = dataCell.readNonReactive()
      val transparentNodes = allTransparentNodes(windowData.uiRoot.focusRoot)
      transparentNodes.map { it.toTestNode() }
    }
    collector.emit(testNodes)
  }
}
