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

internal suspend fun shipFrontend(
  transientShipParams: MetadataView,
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
  requireServiceProxy()
  // Window reuse and ephemerality are read from the transient metadata, not from shipParams.
  val windowIdToReuse = transientShipParams.windowIdToReuse
  // Plugins are always loaded and AI API tokens are never generated here. FUS is only actually
  // initialized for non-ephemeral ships, and a missing skeleton falls back to Skeleton.default().
  withFleetProductFrontend(
    pluginsMode = pluginsMode,
    loadPlugins = true,
    host = host,
    workspaceId = workspaceId,
    shipId = shipId,
    shipParams = shipParams,
    localFsd = localFsd,
    skeleton = shipParams.skeleton ?: Skeleton.default(),
    fusApis = fusApis,
    windowIdToReuse = windowIdToReuse,
    actuallyInitializeFUS = !transientShipParams.isEphemeral,
    generateAiApiTokens = false,
    serviceInit = frontendInit(shipParams),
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
