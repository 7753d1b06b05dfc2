package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Innermost wrapper of the desktop ship chain. It only forwards its constructor values to
 * runFrontendShip, so any new runFrontendShip parameter must also be threaded through every outer block.
 */
internal class SupervisedShipBlock(
  private val body: suspend CoroutineScope.(ship: Ship) -> Unit,
  private val runningState: StateFlow<ShipState>,
  private val renderLoop: RenderLoop,
  private val windowManager: WindowManager,
  private val testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
  private val testTreeStateFlow: MutableStateFlow<TestTree?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(cs: CoroutineScope) {
    // The receiver scope cs is not used. runFrontendShip runs inside withSupervisor instead of
    // in cs directly.
    withSupervisor { commandsScope ->
      runFrontendShip(
        withSupervisor = this,
        commandsScope = commandsScope,
        body = body,
        runningState = runningState,
        renderLoop = renderLoop,
        windowManager = windowManager,
        testDataRegistry = testDataRegistry,
        testTreeStateFlow = testTreeStateFlow,
      )
    }
  }
}
