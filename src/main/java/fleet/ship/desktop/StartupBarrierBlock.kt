/*
 * Runs the startup-barrier activity alongside the persisted ship chain. invoke launches
 * launchStartupBarrierActivity as a child coroutine of cs, then gives a PersistedShipBlock to use
 * on that job. The barrier work and the ship therefore share cs as their parent.
 * PersistedShipBlock's function type takes the scope and that Job as its arguments.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Outermost block of the chain. It runs launchStartupBarrierActivity next to the persisted ship and
 * forwards every other constructor value unchanged to PersistedShipBlock.
 */
internal class StartupBarrierBlock(
  private val performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  private val persistShip: Boolean,
  private val windowManager: WindowManager,
  private val body: suspend CoroutineScope.(ship: Ship) -> Unit,
  private val renderLoop: RenderLoop,
  private val testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
  private val testTreeStateFlow: MutableStateFlow<TestTree?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(cs: CoroutineScope) {
    // Here this is the launched coroutine's own scope, not cs. The activity therefore runs under
    // the new Job, which is the same Job that use receives.
    cs.launch { launchStartupBarrierActivity(this, performUntilStartupBarrierIsReleasedActivity) }.use(
      PersistedShipBlock(
        persistShip = persistShip,
        windowManager = windowManager,
        body = body,
        renderLoop = renderLoop,
        testDataRegistry = testDataRegistry,
        testTreeStateFlow = testTreeStateFlow,
      )
    )
  }
}
