/*
 * Builds a Separate-mode frontend plugin installation for a remote-workspace ship and runs the
 * ship body inside it, logging once the frontend has started.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.frontend.FrontendPluginsMode
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import kotlinx.coroutines.CoroutineScope

/**
 * Runs body for a remote-workspace ship inside the frontend plugin installation. The workspace
 * kernel is remote, so the installation is Separate rather than short-circuited.
 */
internal suspend fun CoroutineScope.workspaceLifecycleBlock(
  ship: Ship,
  shipParams: ConnectToRemoteWorkspace,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // A new installation is built on each call, with the ship bundle's module layer as the sole
  // entry of the layer list. dockModuleLayerLoader may be null and is passed through as given.
  val pluginInstallation = PluginInstallation(PluginInstallation.Mode.Separate, coordinatesResolution, moduleLayerLoader, dockModuleLayerLoader, listOf(shipBundle.moduleLayer), false)
  pluginInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
    // The message is built in a lambda, so the workspace id is formatted only when debug output is
    // enabled.
    RemoteWorkspaceShipLauncher.logger.debug { "frontend started for remote workspace ${shipParams.workspaceId}" }
    runShipBody(body, ship)
  }
}
