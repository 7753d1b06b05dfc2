/*
 * Looks up a display name for the ship in the recent ships state. It then opens the workspace FUS
 * APIs and passes the main one, along with every other argument unchanged, into fusApiScope.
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
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace

internal suspend fun recentShipsScope(shipId: ShipId,
                                      localFsd: LocalFsd,
                                      pluginsMode: PluginConfigResolutionMode,
                                      host: HostId,
                                      workspaceId: WorkspaceId,
                                      shipBundle: ShipBundle,
                                      localConnection: LocalConnection,
                                      pluginsInstallation: PluginInstallation,
                                      cc: suspend (LocalWorkspace) -> Consumed): Consumed {
  // This reads a snapshot of the current state value. If the ship is absent, has no shipState, or
  // getName returns null, name is null and the server is started without one.
  val name = RecentShips.fromContext().state.value[shipId]?.shipState?.getName()
  return withWorkspaceFusApis { mainFusApi ->
    fusApiScope(mainFusApi, localFsd, pluginsMode, host, workspaceId, name, shipBundle, localConnection, pluginsInstallation, cc)
  }
}
