/*
 * Runs the frontend inside a plugin installation set to follow the workspace, starting a frontend
 * session in the installation's block; once that block returns, a debug message notes the frontend
 * is terminating.
 */
package fleet.ship.desktop.air

import fleet.dock.api.Ship
import fleet.frontend.FrontendPluginsMode
import fleet.ship.desktop.PluginInstallation
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun frontendPlugins(
    pluginsInstallation: PluginInstallation,
    localWorkspaceDeferred: Deferred<LocalWorkspace>,
    body: suspend CoroutineScope.(Ship) -> Unit,
    ship: Ship,
) {
    pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
        frontendSession(localWorkspaceDeferred, body, ship)
    }
    AirShipLauncher.logger.debug("terminating frontend")
}
