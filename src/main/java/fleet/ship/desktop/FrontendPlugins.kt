/*
 * Runs the frontend inside a plugin installation whose frontend plugins follow the workspace.
 * Startup is delegated to frontendStartup, and termination is logged once that installation
 * returns.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.FrontendPluginsMode
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.frontendPlugins(
  pluginsInstallation: PluginInstallation,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  body: suspend CoroutineScope.(Ship) -> Unit,
  ship: Ship,
) {
  pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
    frontendStartup(localWorkspaceDeferred, body, ship)
  }
  // Reached only after the installation block, including body, has returned.
  LocalWorkspaceShipLauncher.logger.debug("terminating frontend")
}
