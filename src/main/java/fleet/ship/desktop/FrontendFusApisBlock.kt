package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.LocalFsd
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Innermost stage of the chain. It keeps the ship parameters as fields so the block can be passed
 * as a suspend function value, and hands them unchanged to shipFrontend.
 */
internal class FrontendFusApisBlock(
  val transientShipParams: Map<String, Any>,
  val shipParams: LocalWorkspaceParams,
  val pluginsMode: PluginConfigResolutionMode,
  val host: HostId,
  val workspaceId: WorkspaceId,
  val shipId: ShipId,
  val localFsd: LocalFsd,
  val pluginsInstallation: PluginInstallation,
  val localWorkspaceDeferred: Deferred<LocalWorkspace>,
  val body: suspend CoroutineScope.(Ship) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Runs inside the local frontend kernel that LocalFrontendKernelBlock sets up.
    withFrontendFusApis {
      shipFrontend(
        transientShipParams,
        shipParams,
        pluginsMode,
        host,
        workspaceId,
        shipId,
        localFsd,
        pluginsInstallation,
        localWorkspaceDeferred,
        body,
        it,
      )
    }
  }
}
