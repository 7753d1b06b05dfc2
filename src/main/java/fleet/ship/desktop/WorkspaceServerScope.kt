/*
 * Wraps cc with start and shutdown log lines for the workspace server and passes cc's result
 * through unchanged.
 */
package fleet.ship.desktop

import fleet.api.WorkspaceId
import fleet.util.async.Consumed
import fleet.workspace.LocalWorkspace

internal suspend fun workspaceServerScope(cc: suspend (LocalWorkspace) -> Consumed, w: LocalWorkspace, workspaceId: WorkspaceId): Consumed {
  PostInstallationWorkspaceShipLauncher.logger.info { "started local workspace server with id $workspaceId listening on ${w.realAddress}" }
  // also runs only after cc returns normally, so a thrown exception skips the shutdown message.
  return cc(w).also {
    PostInstallationWorkspaceShipLauncher.logger.info { "shutting down workspace server with id $workspaceId" }
  }
}
