/*
 * Starts a workspace server for a ship inside a logging context tagged with the ship id and
 * workspace uid. The project name is looked up from the recent-ships state. workspaceServerBlock
 * then receives that name along with the caller's arguments and a FUS API. Its Consumed result is
 * returned unchanged.
 */
package fleet.ship.desktop.air

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.connectors.getName
import fleet.ship.LocalFsd
import fleet.ship.desktop.PluginInstallation
import fleet.ship.withWorkspaceFusApis
import fleet.util.async.Consumed
import fleet.util.logging.shared.FleetMDC
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.launchWorkspaceWithShip(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Consumed,
): Consumed {
  // Log entries written anywhere in this block carry the ship id and the workspace uid as a
  // string.
  return withContext(FleetMDC.forWorkspace(shipId.id, workspaceId.uid.toString())) {

    // Reads the current snapshot of recent ships. A ship not recorded there yields null, so
    // projectName is null too and the server block gets no name.
    val recentShipInfo = RecentShips.fromContext().state.value[shipId]
    val projectName = recentShipInfo?.shipState?.let(ShipState::getName)

    withWorkspaceFusApis { mainFusApi ->
      workspaceServerBlock(
        localFsd = localFsd,
        pluginsMode = pluginsMode,
        host = host,
        workspaceId = workspaceId,
        name = projectName,
        shipBundle = shipBundle,
        localConnection = localConnection,
        pluginsInstallation = pluginsInstallation,
        cc = cc,
        mainFusApi = mainFusApi
      )
    }
  }
}
