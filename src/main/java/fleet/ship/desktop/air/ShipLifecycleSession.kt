/*
 * Wraps the whole frontend run in workspace lifecycle event reporting: the workspace's uid id and
 * the mainFusApi go to ShipLifecycleReports, and inside its block frontendPlugins drives plugin
 * installation, the frontend session and the ship body in turn.
 */
package fleet.ship.desktop.air

import fleet.api.WorkspaceId
import fleet.dock.api.Ship
import fleet.frontend.fus.ShipLifecycleReports
import fleet.ship.desktop.FrontendFusApis
import fleet.ship.desktop.PluginInstallation
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun shipLifecycle(
    workspaceId: WorkspaceId,
    fusApis: FrontendFusApis,
    pluginsInstallation: PluginInstallation,
    localWorkspaceDeferred: Deferred<LocalWorkspace>,
    body: suspend CoroutineScope.(Ship) -> Unit,
    ship: Ship,
) {
    ShipLifecycleReports.workspaceLifecycleEvents(workspaceId.uid.id, fusApis.mainFusApi, false) {
        frontendPlugins(pluginsInstallation, localWorkspaceDeferred, body, ship)
    }
}
