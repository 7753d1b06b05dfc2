/*
 * Suspends until the local workspace is ready, then records its transactor in a new
 * WorkspaceKernelEntity.
 */
package fleet.ship.desktop.air

import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.change
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

suspend fun CoroutineScope.registerWorkspaceKernel(localWorkspaceDeferred: Deferred<LocalWorkspace>) {
  // Awaiting first means the entity is never created before the workspace exists.
  val workspaceKernel = localWorkspaceDeferred.await().transactor
  change {
    WorkspaceKernelEntity.new {
      it[WorkspaceKernelEntity.kernelAttr] = workspaceKernel
    }
  }
}
