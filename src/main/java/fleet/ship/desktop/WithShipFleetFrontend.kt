/*
 * Starts a remote product frontend for one ship and runs the caller's body inside it. The FUS APIs
 * are obtained first and shared by frontend startup and lifecycle reporting. An optional update
 * handler is imported before startup. Once the frontend yields the ship, workspace lifecycle
 * events are reported around a block that receives the loaders, bundle and body.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.ship.ShipCommandHandler
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.windowIdToReuse
import fleet.frontend.fus.ShipLifecycleReports
import fleet.kernel.change
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.ship.LocalFsd
import kotlinx.coroutines.CoroutineScope

/**
 * body is never called here directly; it is handed to workspaceLifecycleBlock with the module
 * layer loaders and bundle.
 */
internal suspend fun CoroutineScope.withShipFleetFrontend(
  body: suspend CoroutineScope.(ship: Ship) -> Unit,
  updateConnectionHandler: ShipCommandHandler?,
  transientShipParams: Map<String, Any>,
  pluginsMode: PluginConfigResolutionMode,
  dockHost: HostId,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  shipParams: ConnectToRemoteWorkspace,
  localFsd: LocalFsd,
  skeleton: Skeleton,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  dockModuleLayerLoader: ((id: Any, fleetModules: Set<FleetModuleInfo>) -> FleetModuleLayer)?,
  shipBundle: ShipBundle
): Unit = withFrontendFusApis { fusApis ->
  if (updateConnectionHandler != null) {
    // The handler is imported in a kernel change before the frontend starts; without one, nothing
    // is imported.
    change { importHandler(updateConnectionHandler) }
  }
  // Taken from the transient parameters rather than from shipParams, and passed to the frontend
  // unchanged.
  val windowIdToReuse = transientShipParams.windowIdToReuse
  // Started as remote with the marketplace repository provided, hosted on dockHost.
  withFleetProductFrontend(
    pluginsMode = pluginsMode,
    provideMarketplaceRepository = true,
    frontendHostId = dockHost,
    workspaceId = workspaceId,
    shipId = shipId,
    shipParams = shipParams,
    localFsd = localFsd,
    skeleton = skeleton,
    fusApis = fusApis,
    windowIdToReuse = windowIdToReuse,
    // installFleetPids = false is dropped: withFleetProductFrontend has no such parameter.
    isRemote = true
  ) { ship ->
    ShipLifecycleReports.workspaceLifecycleEvents(shipParams.workspaceId, fusApis.mainFusApi) {
      // Events are keyed by shipParams.workspaceId, a separate source from the workspaceId
      // argument given to the frontend.
      workspaceLifecycleBlock(
        ship = ship,
        shipParams = shipParams,
        coordinatesResolution = coordinatesResolution,
        moduleLayerLoader = moduleLayerLoader,
        dockModuleLayerLoader = dockModuleLayerLoader,
        shipBundle = shipBundle,
        body = body
      )
    }
  }
}
