/*
 * Middle link of the desktop ship chain. PersistedShipBlock passes its persistShip flag to
 * withRunningState together with a RunningStateBlock, whose function type takes the
 * StateFlow<ShipState> that the inner blocks forward. persistShip is used up here, and every other
 * constructor value passes through unchanged.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.multiplatform.shims.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal class PersistedShipBlock(
  private val persistShip: Boolean,
  private val windowManager: WindowManager,
  private val body: suspend CoroutineScope.(ship: Ship) -> Unit,
  private val renderLoop: RenderLoop,
  private val testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
  private val testTreeStateFlow: MutableStateFlow<TestTree?>,
) : suspend (CoroutineScope, Job) -> Unit {
  /**
   * Neither cs nor startupBarrierJob is read. Only persistShip is passed on to withRunningState.
   */
  override suspend fun invoke(cs: CoroutineScope, startupBarrierJob: Job) {
    // windowManager is used twice through RunningStateBlock: once for bringToFrontOnStart and once
    // for the ship blocks below it.
    withRunningState(
      persistShip,
      RunningStateBlock(
        windowManager = windowManager,
        body = body,
        renderLoop = renderLoop,
        testDataRegistry = testDataRegistry,
        testTreeStateFlow = testTreeStateFlow,
      )
    )
  }
}
