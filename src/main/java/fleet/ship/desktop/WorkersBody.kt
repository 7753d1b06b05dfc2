/*
 * Second layer of the startup chain: frontend plugin loading is launched as a child of the given
 * scope, and its Job is handed to use together with a PerformUntilBarrierBody. That body gets
 * every value except the two plugin settings. It then launches the delayed startup activity
 * release and passes control to LayoutRecoveryBody, so plugin loading is launched before either of
 * those steps.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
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

internal class WorkersBody(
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
        // launch does not suspend, so plugin loading is not awaited before PerformUntilBarrierBody
        // is passed to use.
        scope.launch {
            frontendPluginsLoading(
                pluginsMode = pluginsMode,
                provideMarketplaceRepository = provideMarketplaceRepository,
            )
        }.use(
            PerformUntilBarrierBody(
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
