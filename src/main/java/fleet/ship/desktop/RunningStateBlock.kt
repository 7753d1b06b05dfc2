/*
 * Connects a running-state flow to the autosaved ship. RunningStateBlock gets the flow as its
 * second argument, launches a bringToFrontOnStart watch and gives an AutosavedShipBlock built with
 * that flow to use on the launched job. RunningStateQuery is a no-argument function that returns
 * the ShipState for a fixed persistShip flag.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal class RunningStateBlock(
  private val windowManager: WindowManager,
  private val body: suspend CoroutineScope.(ship: Ship) -> Unit,
  private val renderLoop: RenderLoop,
  private val testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
  private val testTreeStateFlow: MutableStateFlow<TestTree?>,
) : suspend (CoroutineScope, StateFlow<ShipState>) -> Unit {
  /**
   * runningState is the only value not held from construction. It arrives as the second argument
   * and is placed into AutosavedShipBlock with the stored values.
   */
  override suspend fun invoke(cs: CoroutineScope, runningState: StateFlow<ShipState>) {
    // bringToFrontOnStart is launched as a separate child of cs before use runs the autosaved
    // block. The same windowManager instance goes to both the watch and the ship block.
    cs.launch { bringToFrontOnStart(windowManager) }.use(
      AutosavedShipBlock(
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

internal class RunningStateQuery(val persistShip : Boolean): () -> ShipState {
  /**
   * runningState(persistShip) is called on every invoke. The query caches no result.
   */
  override fun invoke(): ShipState = runningState(persistShip)
}
