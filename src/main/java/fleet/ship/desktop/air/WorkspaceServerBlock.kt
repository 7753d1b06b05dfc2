/*
 * Runs a local workspace server for as long as the continuation cc runs. withWorkspaceServer
 * starts the server, and workspace plugin installation wraps the rest of the work. Inside it, the
 * code waits for the workspace's publishing data and sets its authorizers to the waiting list. It
 * then hands the workspace to cc and returns cc's Consumed result, logging shutdown as cc
 * finishes.
 */
package fleet.ship.desktop.air

import com.jetbrains.rhizomedb.exists
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.AuthorizerSpec
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.ShipBundle
import fleet.kernel.change
import fleet.reporting.fus.api.FusApi
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.ship.desktop.PluginInstallation
import fleet.ship.desktop.air.AirShipLauncher.Companion.logger
import fleet.util.NetUtils
import fleet.util.async.Consumed
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer

/**
 * Starts a local workspace server, puts its publishing data on the waiting list
 * and hands the started workspace to [cc].
 */
internal suspend fun workspaceServerBlock(
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  name: String?,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Consumed,
  mainFusApi: FusApi
): Consumed {
  // Arguments are positional. They include the local host address, localFsd's shared FSD deferred,
  // the lobby address and the connection. The lambda runs only after the server has started.
  return withWorkspaceServer(
    pluginsMode,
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
    localConnection) { localWorkspace ->
    pluginsInstallation.workspacePluginInstallation {
      // realAddress is the address the started server actually listens on.
      logger.info { "started local workspace server with id $workspaceId listening on ${localWorkspace.realAddress}" }

      // Suspends until publishing data for the workspace is available.
      val publishingWorkspaceDataEntity = waitForWorkspacePublishingData()
      change {
        // The entity may be gone by the time this transaction runs. In that case nothing is
        // written.
        if (publishingWorkspaceDataEntity.exists()) {
          // Replaces any existing authorizer list with the single WaitingList entry.
          publishingWorkspaceDataEntity[WorkspacePublishingDataEntity.authorizersAttr] = listOf(AuthorizerSpec.WaitingList)
        }
      }

      // also logs without changing cc's Consumed value. The message is written before the plugin
      // installation and server wrappers unwind.
      cc(localWorkspace).also {
        logger.info { "shutting down workspace server with id $workspaceId" }
      }
    }
  }
}
