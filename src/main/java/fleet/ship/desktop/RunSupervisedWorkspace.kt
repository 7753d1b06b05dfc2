/*
 * Packs the supervisor's inputs into a SupervisedWorkspaceData and runs the caller's body once
 * with it, in the caller's coroutine scope. The deferred settings and workspace are passed on
 * without being awaited.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.isExpired
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Only shipParams and shipBundle are read here, to set enableLayoutRecovery. The other arguments
 * pass through unchanged, and the call finishes when body does.
 */
internal suspend fun CoroutineScope.runSupervisedWorkspace(
  shipParams: SupervisorShipParams,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(SupervisedWorkspaceData) -> Unit,
  pluginsInstallation: PluginInstallation,
  localSettings: Deferred<LocalSettings>,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  fusApis: FrontendFusApis,
) {
  // With recoverLayout false, recovery stays off whatever the descriptor says.
  body(SupervisedWorkspaceData(
    fusApis = fusApis,
    pluginsInstallation = pluginsInstallation,
    localSettings = localSettings,
    localWorkspaceDeferred = localWorkspaceDeferred,
    pluginsMode = pluginsMode,
    host = host,
    workspaceId = workspaceId,
    // layout is only recovered for bundles that have not expired
    enableLayoutRecovery = shipParams.recoverLayout && !shipBundle.shipBundleDescriptor.isExpired()
  ))
}
