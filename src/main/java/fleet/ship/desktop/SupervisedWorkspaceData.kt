/*
 * Groups the inputs one supervised workspace needs: its host and workspace ids, plugin setup, and
 * flags, plus local settings and workspace still being produced asynchronously.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.connectors.LocalSettings
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.Deferred

data class SupervisedWorkspaceData(
  val fusApis: FrontendFusApis,
  val pluginsInstallation: PluginInstallation,
  val localSettings: Deferred<LocalSettings>,
  val localWorkspaceDeferred: Deferred<LocalWorkspace>,
  val pluginsMode: PluginConfigResolutionMode,
  val host: HostId,
  val workspaceId: WorkspaceId,
  val enableLayoutRecovery: Boolean
)
