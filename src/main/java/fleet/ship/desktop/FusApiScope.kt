/*
 * Starts a workspace server on the local host and hands the resulting LocalWorkspace to
 * pluginInstallationScope, which wraps workspaceServerScope and finally cc. This step sits between
 * recentShipsScope, which supplies mainFusApi and name, and the plugin installation step. The
 * Consumed that the innermost cc produces is returned up through each layer unchanged.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.reporting.fus.api.FusApi
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.util.NetUtils
import fleet.util.async.Consumed
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer

/**
 * name may be null and is passed to withWorkspaceServer as given. The shared FSD instance is
 * passed as a deferred and is not awaited here.
 */
internal suspend fun fusApiScope(mainFusApi: FusApi,
                                 localFsd: LocalFsd,
                                 pluginsMode: PluginConfigResolutionMode,
                                 host: HostId,
                                 workspaceId: WorkspaceId,
                                 name: String?,
                                 shipBundle: ShipBundle,
                                 localConnection: LocalConnection,
                                 pluginsInstallation: PluginInstallation,
                                 cc: suspend (LocalWorkspace) -> Consumed): Consumed {
  // Port 0 lets the OS pick a free port, so the real listening address is only known afterwards as
  // realAddress.
  return withWorkspaceServer(pluginsMode,
                             true,
                             NetUtils.localHost(),
                             0,
                             localFsd.sharedFsdInstanceDeferred,
                             mainFusApi,
                             host,
                             workspaceId,
                             name,
                             shipBundle,
                             productionLobbyAddress,
                             localConnection) { w ->
    pluginInstallationScope(w, pluginsInstallation, cc, workspaceId)
  }
}
