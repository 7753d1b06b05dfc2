/*
 * Records through a kernel change that a frontend exists, then launches workspace-kernel
 * registration as a child coroutine. Body runs with the ship inside that job's use block,
 * alongside the registration.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.kernel.change
import fleet.ship.desktop.air.registerWorkspaceKernel
import fleet.util.async.use
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.frontendStartup(
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  body: suspend CoroutineScope.(Ship) -> Unit,
  ship: Ship,
) {
  LocalWorkspaceShipLauncher.logger.debug("frontend started")
  // Applied before the registration job is launched, so the change precedes both registration and
  // body.
  change(frontendExistsOnChange)
  val job = launch { registerWorkspaceKernel(localWorkspaceDeferred) }
  job.use {
    body(ship)
  }
}
