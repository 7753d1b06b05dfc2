/*
 * Produces the local workspace resource by delegating to workspaceServerBlock. When the resource
 * starts, the returned lambda receives the consumer continuation and sets a logging context keyed
 * by ship id and workspace uid. It then looks up the ship's display name, opens the workspace FUS
 * APIs, and passes everything, with the command, to workspaceServerBlock, returning its Consumed
 * result.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.getName
import fleet.ship.LocalFsd
import fleet.ship.withWorkspaceFusApis
import fleet.util.async.Consumed
import fleet.util.logging.shared.FleetMDC
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * The producer of the local workspace resource: the workspace server runs with the ship's and
 * workspace's logging context and the workspace FUS API, under the ship's recent-ships name, and
 * hands the workspace to cc.
 */
internal fun workspaceResource(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  command: LocalWorkspaceCommand,
): suspend CoroutineScope.(cc: suspend (LocalWorkspace) -> Consumed) -> Consumed = { cc ->
  withContext(FleetMDC.forWorkspace(shipId.id, workspaceId.uid.toString())) {
    // Read once from the current recent-ships snapshot. It is null when the ship has no entry or
    // getName yields null.
    val name = RecentShips.fromContext().state.value[shipId]?.shipState?.getName()
    withWorkspaceFusApis { mainFusApi ->
      workspaceServerBlock(mainFusApi, localFsd, pluginsMode, host, workspaceId, name, shipBundle,
                           localConnection, pluginsInstallation, cc, command)
    }
  }
}
