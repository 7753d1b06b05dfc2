/*
 * Wraps the supervised frontend ship in withDocumentAutosaver. The class is a block that takes a
 * scope and a Job. It builds a SupervisedShipBlock from its stored constructor values and hands
 * that block to the autosaver.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.multiplatform.shims.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal class AutosavedShipBlock(
  private val body: suspend CoroutineScope.(ship: Ship) -> Unit,
  private val runningState: StateFlow<ShipState>,
  private val renderLoop: RenderLoop,
  private val windowManager: WindowManager,
  private val testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
  private val testTreeStateFlow: MutableStateFlow<TestTree?>,
) : suspend (CoroutineScope, Job) -> Unit {
  /**
   * Neither cs nor job is read. They only satisfy the function type, and every value the ship
   * needs comes from the constructor.
   */
  override suspend fun invoke(cs: CoroutineScope, job: Job) {
    withDocumentAutosaver(
      SupervisedShipBlock(
        body = body,
        runningState = runningState,
        renderLoop = renderLoop,
        windowManager = windowManager,
        testDataRegistry = testDataRegistry,
        testTreeStateFlow = testTreeStateFlow,
      )
    )
  }
}
