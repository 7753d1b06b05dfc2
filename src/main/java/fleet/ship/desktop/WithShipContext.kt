package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.ship.withWorkspaceFusApis
import fleet.util.NetUtils
import fleet.util.async.Consumed
import fleet.util.logging.shared.FleetMDC
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Everything run inside, down to cc, logs with the ship id and the workspace uid in its MDC, so
 * concurrent workspaces can be told apart in logs.
 */
internal suspend fun CoroutineScope.withShipContext(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Consumed,
): Consumed = withContext(FleetMDC.forWorkspace(shipId.id, workspaceId.uid.toString())) {
  // The workspace server binds the local host on port 0, so the system picks a free port. cc is
  // never called here directly; it goes to the plugin installation wrapped in
  // runWorkspaceServer.
  withWorkspaceFusApis { mainFusApi ->
    withWorkspaceServer(
      pluginsMode,
      true,
      NetUtils.localHost(),
      0,
      localFsd.sharedFsdInstanceDeferred,
      mainFusApi,
      host,
      workspaceId,
      null,
      shipBundle,
      productionLobbyAddress,
      localConnection,
    ) { localWorkspace ->
      pluginsInstallation.workspacePluginInstallation { runWorkspaceServer(workspaceId, localWorkspace, cc) }
    }
  }
}
