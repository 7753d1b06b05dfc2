/*
 * Third stage of the ship start-up chain: it wraps the frontend kernel around the innermost stage.
 * Only shortCircuited, localWorkspaceDeferred and shipBundle go to withLocalFrontendKernel itself.
 * The remaining fields, and localWorkspaceDeferred a second time, go into a FrontendFusApisBlock
 * that is passed as the kernel's body.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.LocalFsd
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class LocalFrontendKernelBlock(
  val shortCircuited: Boolean,
  val localWorkspaceDeferred: Deferred<LocalWorkspace>,
  val shipBundle: ShipBundle,
  val transientShipParams: Map<String, Any>,
  val shipParams: LocalWorkspaceParams,
  val pluginsMode: PluginConfigResolutionMode,
  val host: HostId,
  val workspaceId: WorkspaceId,
  val shipId: ShipId,
  val localFsd: LocalFsd,
  val pluginsInstallation: PluginInstallation,
  val body: suspend CoroutineScope.(Ship) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The same localWorkspaceDeferred is given both to the kernel and to the inner block, so both
    // stages depend on a single workspace instance.
    withLocalFrontendKernel(
      shortCircuited,
      localWorkspaceDeferred,
      shipBundle,
      FrontendFusApisBlock(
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
      )
    )
  }
}
