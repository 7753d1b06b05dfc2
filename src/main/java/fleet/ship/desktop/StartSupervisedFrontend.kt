/*
 * Launches a supervised frontend by nesting scopes from the outside in: local settings are
 * captured, storage is prefixed with "frontend", a local frontend kernel is opened, frontend FUS
 * APIs are set up, and only then does runSupervisedWorkspace run the caller's body.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.SupervisorShipParams
import fleet.ship.withCapturedLocalSettings
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Most parameters pass straight through to runSupervisedWorkspace; shortCircuited,
 * localWorkspaceDeferred and shipBundle also configure the kernel, so the same workspace deferred
 * reaches both.
 */
internal suspend fun CoroutineScope.startSupervisedFrontend(
    shortCircuited: Boolean,
    localWorkspaceDeferred: Deferred<LocalWorkspace>,
    shipBundle: ShipBundle,
    shipParams: SupervisorShipParams,
    body: suspend CoroutineScope.(SupervisedWorkspaceData) -> Unit,
    pluginsInstallation: PluginInstallation,
    pluginsMode: PluginConfigResolutionMode,
    host: HostId,
    workspaceId: WorkspaceId,
) {
  // localSettings is captured outside the kernel and passed explicitly to runSupervisedWorkspace.
  withCapturedLocalSettings(DockPaths.fromContext()) { localSettings ->
    LocalStorage.withPrefix("frontend") {
      withLocalFrontendKernel(shortCircuited, localWorkspaceDeferred, shipBundle) {
        withFrontendFusApis {
          // The last argument, it, is the value withFrontendFusApis passes to its block, so this
          // call must stay inside that wrapper.
          runSupervisedWorkspace(shipParams,
                                  shipBundle,
                                  body,
                                  pluginsInstallation,
                                  localSettings,
                                  localWorkspaceDeferred,
                                  pluginsMode,
                                  host,
                                  workspaceId,
                                  it)
        }
      }
    }
  }
}
