/*
 * In test mode, turns the current render loop's frames into test node snapshots, samples them and
 * stores each one as a TestTree in the given state flow; outside test mode it returns at once.
 */
package fleet.ship.desktop

import fleet.preferences.isFleetTestMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.sample
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop

internal suspend fun CoroutineScope.testTreeLoop(
  testDataRegistry: Map<Long, Cell<WindowData>>,
  testTreeStateFlow: MutableStateFlow<TestTree?>,
) {
  if (isFleetTestMode()) {
    // Fails with an exception when the caller's coroutine context has no RenderLoop element.
    val renderLoop = coroutineContext[RenderLoop]!!
    // Test trees are built on the UI thread and published at most every 50 ms
    TestTreeFrameFlow(renderLoop.framesFlow, testDataRegistry)
      .flowOn(Dispatchers.Main.immediate)
      .sample(50).collect(TestTreeCollector(testTreeStateFlow))
  }
}
