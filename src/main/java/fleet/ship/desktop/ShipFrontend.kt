/*
 * Starts the product frontend for a local workspace ship, then hands the created ship to
 * shipLifecycle. The transient params decide window reuse and whether the ship is persisted. The
 * persistent params supply the skeleton and the workspace opened during the startup barrier.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.isEphemeral
import fleet.dock.connectors.windowIdToReuse
import fleet.rpc.client.proxy.requireServiceProxy
import fleet.ship.LocalFsd
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * PluginInstallation, localWorkspaceDeferred and body are not used here. They are forwarded
 * unchanged to shipLifecycle, which runs them in the plugin and startup stages.
 */
internal suspend fun shipFrontend(
  transientShipParams: Map<String, Any>,
  shipParams: LocalWorkspaceParams,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  localFsd: LocalFsd,
  pluginsInstallation: PluginInstallation,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  body: suspend CoroutineScope.(Ship) -> Unit,
  fusApis: FrontendFusApis,
) {
  // Runs first, before any parameter is read or the frontend is started.
  requireServiceProxy()
  // Taken from the transient map, not from shipParams, and passed to withFleetProductFrontend
  // unchanged.
  val windowIdToReuse = transientShipParams.windowIdToReuse
  // The marketplace repository is always provided. Only non-ephemeral ships are persisted, a
  // missing skeleton falls back to Skeleton.default(), and the requested files are opened while the
  // startup barrier holds.
  withFleetProductFrontend(
    pluginsMode = pluginsMode,
    provideMarketplaceRepository = true,
    frontendHostId = host,
    workspaceId = workspaceId,
    shipId = shipId,
    shipParams = shipParams,
    localFsd = localFsd,
    skeleton = shipParams.skeleton ?: Skeleton.default(),
    fusApis = fusApis,
    windowIdToReuse = windowIdToReuse,
    persistShip = !transientShipParams.isEphemeral,
    // generateAiApiTokens = false is dropped: withFleetProductFrontend has no such parameter.
    performUntilStartupBarrierIsReleasedActivity = { initializeOpenLocalWorkspace(shipParams) },
  ) { ship ->
    shipLifecycle(
      workspaceId = workspaceId,
      shipParams = shipParams,
      pluginsInstallation = pluginsInstallation,
      localWorkspaceDeferred = localWorkspaceDeferred,
      body = body,
      ship = ship,
      fusApis = fusApis
    )
  }
}
