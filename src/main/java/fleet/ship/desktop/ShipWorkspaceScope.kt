/*
 * Wraps recentShipsScope in a coroutine context carrying workspace logging data built from the
 * ship id and workspace uid, so the whole block runs with that context. Every other argument is
 * passed through unchanged, and the block's Consumed result is returned as is.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.ship.LocalFsd
import fleet.util.async.Consumed
import fleet.util.logging.shared.FleetMDC
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.withContext

// Runs the workspace block with the ship's and workspace's logging context attached.
internal suspend fun shipWorkspaceScope(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend LocalWorkspace.() -> Consumed,
): Consumed {
  // recentShipsScope takes workspaceId after host, which differs from this function's parameter
  // order.
  return withContext(FleetMDC.forWorkspace(shipId.id, workspaceId.uid.toString()), block = { recentShipsScope(shipId, localFsd, pluginsMode, host, workspaceId, shipBundle, localConnection, pluginsInstallation, cc) })
}
