/*
 * Builds a frontend ship from the running state, render loop, window manager and test registries,
 * then runs the caller's body with it in the supervisor scope, and finally stops the render loop
 * and waits for it.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.multiplatform.shims.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import fleet.dock.api.ShipState
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun runFrontendShip(
    withSupervisor: CoroutineScope,
    commandsScope: CoroutineScope,
    body: suspend CoroutineScope.(Ship) -> Unit,
    runningState: StateFlow<ShipState>,
    renderLoop: RenderLoop,
    windowManager: WindowManager,
    testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
    testTreeStateFlow: MutableStateFlow<TestTree?>,
) {
    val ship = frontendShip(
        runningState,
        renderLoop,
        windowManager,
        commandsScope,
        testDataRegistry,
        testTreeStateFlow
    )
    // The render loop is stopped only after body returns; if body throws, stopAndJoin is not
    // reached.
    body(withSupervisor, ship)
    renderLoop.stopAndJoin()
}
