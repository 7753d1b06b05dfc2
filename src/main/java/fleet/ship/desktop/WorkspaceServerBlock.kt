/*
 * Starts a local workspace server on the local host interface with port 0, so the operating system
 * picks the port. Inside the workspace plugin installation it waits for the publishing data,
 * applies the startup options to it in one change, then hands the workspace to cc. The Consumed
 * value that cc returns becomes this function's result.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.exists
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.AuthorizerSpec
import fleet.common.SmartModeInitiationReason
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.ShipBundle
import fleet.kernel.change
import fleet.reporting.fus.api.FusApi
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.util.NetUtils
import fleet.util.async.Consumed
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer

internal suspend fun workspaceServerBlock(
  mainFusApi: FusApi,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  name: String?,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Consumed,
  command: LocalWorkspaceCommand,
): Consumed = withWorkspaceServer(
  mode = pluginsMode,
  logSession = true,
  interfaceToListenOn = NetUtils.localHost(),
  port = 0,
  fsdInstanceDeferred = localFsd.sharedFsdInstanceDeferred,
  mainFusApi = mainFusApi,
  host = host,
  workspaceId = workspaceId,
  workspaceName = name,
  shipBundle = shipBundle,
  lobbyAddress = productionLobbyAddress,
  localConnection = localConnection
) { workspace ->
  pluginsInstallation.workspacePluginInstallation {
    LocalWorkspaceShipLauncher.logger.info { "started local workspace server with id $workspaceId listening on ${workspace.realAddress}" }

    // Suspends until workspace publishing data is available; the change below depends on it.
    val wpData = waitForWorkspacePublishingData()

    // Post-workspace startup configuration options
    change {
      // The entity may no longer exist when the change runs; in that case neither smart mode nor
      // the authorizers are touched.
      if (wpData.exists()) {
        if (command.enableSmartMode) {
          wpData.workspace.startSmartMode(this, SmartModeInitiationReason.StartupOption)
        }

        // Replaces any existing authorizer list with just WaitingList.
        wpData[WorkspacePublishingDataEntity.authorizersAttr] = listOf(AuthorizerSpec.WaitingList)
      }
    }

    // The shutdown message is logged only when cc returns normally, not when it throws.
    cc(workspace).also {
      LocalWorkspaceShipLauncher.logger.info { "shutting down workspace server with id $workspaceId" }
    }
  }
}
