/*
 * Runs workspaceServerScope inside the installation's workspace plugin block and returns the
 * Consumed that the block yields.
 */
package fleet.ship.desktop

import fleet.api.WorkspaceId
import fleet.util.async.Consumed
import fleet.workspace.LocalWorkspace

internal suspend fun pluginInstallationScope(localWorkspace: LocalWorkspace, pluginsInstallation: PluginInstallation, cc: suspend (LocalWorkspace) -> Consumed, workspaceId: WorkspaceId): Consumed {
  return pluginsInstallation.workspacePluginInstallation {
    workspaceServerScope(cc, localWorkspace, workspaceId)
  }
}
