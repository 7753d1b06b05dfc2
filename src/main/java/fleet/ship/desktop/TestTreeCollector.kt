/*
 * Wraps each per-window test node map in a TestTree and overwrites the state flow's value, so
 * readers only ever see the latest tree.
 */
package fleet.ship.desktop

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestNode
import noria.ui.core.TestTree

internal class TestTreeCollector(
  private val testTreeStateFlow: MutableStateFlow<TestTree?>,
) : FlowCollector<Map<Long, List<TestNode>>> {
  override suspend fun emit(value: Map<Long, List<TestNode>>) {
    testTreeStateFlow.value = TestTree(value)
  }
}
