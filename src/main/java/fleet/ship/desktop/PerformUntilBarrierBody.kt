package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Sits between the plugin workers and layout recovery. It starts the delayed startup activity
 * release before the layout recovery step runs.
 */
internal class PerformUntilBarrierBody(
    val withLayoutRecovery: (suspend (
        suspend CoroutineScope.() -> Unit,
    ) -> Unit)?,
    val performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
    val persistShip: Boolean,
    val windowManager: WindowManager,
    val body: suspend CoroutineScope.(Ship) -> Unit,
    val renderLoop: RenderLoop,
    val testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
    val testTreeStateFlow: MutableStateFlow<TestTree?>,
) : suspend (CoroutineScope, Job) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, job: Job) {
        // The delayed release is launched first. LayoutRecoveryBody is then the block given to use
        // on its Job, which matches its (CoroutineScope, Job) shape.
        scope.launch { delayedStartupActivityRelease() }.use(
            LayoutRecoveryBody(
                withLayoutRecovery = withLayoutRecovery,
                performUntilStartupBarrierIsReleasedActivity = performUntilStartupBarrierIsReleasedActivity,
                persistShip = persistShip,
                windowManager = windowManager,
                body = body,
                renderLoop = renderLoop,
                testDataRegistry = testDataRegistry,
                testTreeStateFlow = testTreeStateFlow,
            ),
        )
    }
}
