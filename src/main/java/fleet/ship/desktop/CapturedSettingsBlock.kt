/*
 * Outermost stage of a chain of suspend function objects that carries the same ship parameters
 * down to shipFrontend. It reads DockPaths from the context and hands them to
 * withCapturedLocalSettings along with a LocalSettingsBlock built from its own fields. Each stage
 * keeps its arguments as fields and builds the next stage, so the order stays fixed: captured
 * settings, LocalSettingsBlock, LocalFrontendKernelBlock, then FrontendFusApisBlock.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.LocalFsd
import fleet.ship.withCapturedLocalSettings
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class CapturedSettingsBlock(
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
    val paths = DockPaths.fromContext()
    withCapturedLocalSettings(
      paths,
      body = LocalSettingsBlock(
        shortCircuited,
        localWorkspaceDeferred,
        shipBundle,
        transientShipParams,
        shipParams,
        pluginsMode,
        host,
        workspaceId,
        shipId,
        localFsd,
        pluginsInstallation,
        body,
      ),
    )
  }
}
