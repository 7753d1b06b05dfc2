package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisorShipParams
import fleet.kernel.Transactor
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.ship.LocalFsd
import fleet.workspace.withServerRequestDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the plugin installation for a supervised ship, then runs body inside the server request
 * dispatcher. The shortCircuited flag decides both the installation mode and whether discovered
 * plugins are added.
 */
internal suspend fun CoroutineScope.withShipForSupervisorBody(
  commonKernel: Transactor,
  shortCircuited: Boolean,
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  dockModuleLayerLoader: (Any, Set<FleetModuleInfo>) -> FleetModuleLayer,
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  host: HostId,
  shipParams: SupervisorShipParams,
  body: suspend CoroutineScope.(SupervisedWorkspaceData) -> Unit,
) {
  // Only short-circuit mode is given commonKernel; Separate mode carries no kernel.
  val shortCircuitInfo = if (shortCircuited) {
    PluginInstallation.Mode.ShortCircuit(commonKernel)
  }
  else {
    PluginInstallation.Mode.Separate
  }

  // The ship bundle's module layer is the only entry in the module layer list.
  val pluginInstallation = PluginInstallation(
    mode = shortCircuitInfo,
    coordinatesResolution = coordinatesResolution,
    moduleLayerLoader = moduleLayerLoader,
    dockModuleLayerLoader = dockModuleLayerLoader,
    moduleLayer = listOf(shipBundle.moduleLayer),
    addDiscoveredPlugins = shortCircuited,
  )
  withServerRequestDispatcher(supervisorServerRequest(
    shipId,
    workspaceId,
    localFsd,
    host,
    shipBundle,
    pluginInstallation,
    shortCircuited,
    shipParams,
    body,
  ))
}
