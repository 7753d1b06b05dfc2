package fleet.ship.desktop

import com.jetbrains.rhizomedb.exists
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.common.AuthorizerSpec
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.commonInstructionSet
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.supervisorShipId
import fleet.kernel.StartupBarrier
import fleet.kernel.change
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.ship.LocalFsd
import fleet.ship.desktop.SupervisorShipLauncher.Companion.logger
import fleet.supervisor.impl.ship.remoteFsdWorker
import fleet.util.UID
import fleet.util.async.Consumed
import fleet.util.async.use
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun withShipForSupervisor(
  shipParams: SupervisorShipParams,
  shipId: ShipId,
  localFsd: LocalFsd,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(workspace: SupervisedWorkspaceData) -> Unit,
) {
  // Any other id fails with IllegalArgumentException before any context is set up.
  require(shipId == supervisorShipId) { "Supervisor is a singleton and can only be launched with id $supervisorShipId" }

  logger.info { "starting frontend with $shipParams" }
  withContext(
    CoroutineName("SupervisorShipLauncher $shipId") + StartupBarrier(Job())
  ) {
    // The workspace id reuses the UID parsed from the ship id, so both share one identifier.
    val workspaceId = WorkspaceId(UID.fromString(shipId.id))
    val dockIdentity = DockIdentity.fromContext()
    // Null when the context has no dock loader; it is passed on as null.
    val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
    val host = HostId(UID.fromString(dockIdentity.hostId))
    val shortCircuited = true
    withTransactorBootstrap(LeaderTransactorMiddleware(commonInstructionSet.encoder())) {
      transactorBootstrapBlock(
        shortCircuited = shortCircuited,
        shipBundle = shipBundle,
        coordinatesResolution = coordinatesResolution,
        moduleLayerLoader = moduleLayerLoader,
        dockModuleLayerLoader = dockModuleLayerLoader,
        shipId = shipId,
        workspaceId = workspaceId,
        localFsd = localFsd,
        host = host,
        shipParams = shipParams,
        body = body,
        getLocalWorkspace = { _, localWorkspace, cc ->
          runWorkspaceServer(workspaceId = workspaceId, localWorkspace = localWorkspace, cc = cc)
        },
      )
    }
  }
  // Reached only after withContext returns, once the bootstrap block has finished.
  logger.debug("ship terminated")
}

private suspend fun CoroutineScope.runWorkspaceServer(
  workspaceId: WorkspaceId,
  localWorkspace: LocalWorkspace,
  cc: (suspend (LocalWorkspace) -> Consumed),
): Consumed {
  logger.info { "started local workspace server with id $workspaceId listening on ${localWorkspace.realAddress}" }
  val publishingWorkspaceData = waitForWorkspacePublishingData()
  // restrict the published workspace to waiting-list authorization
  change {
    // The entity may be gone by the time this transaction runs, so the attribute is written only
    // while it still exists.
    if (publishingWorkspaceData.exists()) {
      publishingWorkspaceData[WorkspacePublishingDataEntity.authorizersAttr] = listOf(AuthorizerSpec.WaitingList)
    }
  }
  // The worker is launched in this scope as a child job and runs alongside cc; the Consumed
  // returned comes from the use block around cc.
  return launch {
    // Throws NullPointerException if the coroutine context carries no HttpClientApi.
    remoteFsdWorker(coroutineContext[HttpClientApi]!!)
  }.use {
    cc(localWorkspace)
  }.also {
    logger.info { "shutting down workspace server with id $workspaceId" }
  }
}
