/*
 * Last layer of the startup chain before StartupBarrierBlock. It builds that block from the
 * remaining values and runs it inside the withLayoutRecovery wrapper when one is given, or
 * directly under coroutineScope when it is not.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.multiplatform.shims.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * withLayoutRecovery has the same shape as coroutineScope applied to a CoroutineScope receiver
 * block returning Unit, which is what lets the elvis in invoke swap one for the other.
 */
internal class LayoutRecoveryBody(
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
    /**
     * Neither the scope nor the job argument is read. On the coroutineScope path, the call returns
     * only after the block and every coroutine it launched have finished.
     */
    override suspend fun invoke(scope: CoroutineScope, job: Job) {
        // Without a layout recovery wrapper the block runs in a plain coroutineScope.
        (withLayoutRecovery ?: ::coroutineScope)(
            StartupBarrierBlock(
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
