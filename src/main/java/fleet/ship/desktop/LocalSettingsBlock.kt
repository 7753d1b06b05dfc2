/*
 * Second stage of the chain. It takes the coroutine scope and a Deferred of LocalSettings from
 * withCapturedLocalSettings, matching that two-argument suspend function type. It then opens local
 * storage under the "frontend" prefix and passes a LocalFrontendKernelBlock, built from this
 * stage's fields, as the body. The shipBundle and shortCircuited values are not used here and are
 * only carried forward to the kernel stage.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.LocalFsd
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class LocalSettingsBlock(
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
) : suspend (CoroutineScope, Deferred<LocalSettings>) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, settings: Deferred<LocalSettings>) {
    // Nesting the kernel stage inside withPrefix means that any LocalStorage use further down the
    // chain happens while the "frontend" prefix is in place.
    LocalStorage.withPrefix(
      "frontend",
      body = LocalFrontendKernelBlock(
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
