/*
 * Wraps the frontend plugins stage in workspace lifecycle reporting, keyed by the workspace uid
 * and sent through the main FUS API, so the reported events span the whole plugin run.
 */
package fleet.ship.desktop

import fleet.api.WorkspaceId
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.allPaths
import fleet.frontend.fus.ShipLifecycleReports
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.shipLifecycle(
  workspaceId: WorkspaceId,
  fusApis: FrontendFusApis,
  shipParams: LocalWorkspaceParams,
  pluginsInstallation: PluginInstallation,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  body: suspend CoroutineScope.(Ship) -> Unit,
  ship: Ship,
) {
  // The third argument is true when shipParams.allPaths yields any path for the context's
  // DockPaths; a ship opened with no paths reports false.
  ShipLifecycleReports.workspaceLifecycleEvents(
    workspaceId.uid.id,
    fusApis.mainFusApi,
    shipParams.allPaths(DockPaths.fromContext()).isNotEmpty(),
  ) {
    frontendPlugins(
      pluginsInstallation = pluginsInstallation,
      localWorkspaceDeferred = localWorkspaceDeferred,
      body = body,
      ship = ship
    )
  }
}
