/*
 * Starts a frontend session: a kernel change first creates a FrontendExistsCheck, then workspace
 * kernel registration is launched as a child job and the caller's body runs on the ship.
 */
package fleet.ship.desktop.air

import fleet.dock.api.Ship
import fleet.kernel.change
import fleet.util.async.use
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.frontendSession(
    localWorkspaceDeferred: Deferred<LocalWorkspace>,
    body: suspend CoroutineScope.(Ship) -> Unit,
    ship: Ship,
) {
    AirShipLauncher.logger.debug("frontend started")
    change {
        FrontendExistsCheck(this)
    }
    // The launched registration job is handed to use, and the ship body runs as that call's block,
    // receiving the job.
    launch {
        registerWorkspaceKernel(localWorkspaceDeferred)
    }.use {
        runShipJobBody(body, ship, this, it)
    }
}
