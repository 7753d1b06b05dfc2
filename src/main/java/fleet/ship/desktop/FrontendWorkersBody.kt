/*
 * Entry point of a chain of suspend function objects that starts the desktop frontend. It packs
 * the full parameter set into a WorkersBody and runs it through withWorkers. Each layer takes the
 * values it needs and passes the rest on, so pluginsMode and provideMarketplaceRepository stop at
 * WorkersBody, while the window, render and test values travel on towards StartupBarrierBlock.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.kernel.plugins.withWorkers
import fleet.multiplatform.shims.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * As a suspend (CoroutineScope) -> Unit, an instance can be passed wherever such a block is
 * expected.
 */
internal class FrontendWorkersBody(
    val pluginsMode: PluginConfigResolutionMode,
    val provideMarketplaceRepository: Boolean,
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
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is not used here; only the WorkersBody built below is passed on.
        withWorkers(
            WorkersBody(
                pluginsMode = pluginsMode,
                provideMarketplaceRepository = provideMarketplaceRepository,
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
