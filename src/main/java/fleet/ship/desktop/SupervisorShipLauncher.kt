/*
 * Launches the supervisor ship, which is the singleton that hosts the supervisor frontend over a
 * local workspace. withShip calls withShipForSupervisor, which checks the ship id, takes the
 * workspace and host ids from the ship id and the dock identity, and bootstraps a leader
 * transactor. withShipForSupervisorBody then builds a PluginInstallation on that kernel and runs a
 * supervisor server request, which hands SupervisedWorkspaceData back to withShip. withShip uses
 * it to start the product frontend, install frontend plugins, register the workspace kernel and
 * run withSupervisorShip. runWorkspaceServer limits the published workspace to waiting-list
 * authorization and runs the remote FSD worker while its continuation runs.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.SupervisorShipParams
import fleet.frontend.FrontendPluginsMode
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.change
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.tracing.spannedScope
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.supervisor.impl.ship.withSupervisorShip
import fleet.supervisor.impl.welcomescreen.SupervisorWindowView
import fleet.util.async.use
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.kernel.Transactor
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.workspace.withServerRequestDispatcher
import com.jetbrains.rhizomedb.exists
import fleet.common.AuthorizerSpec
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.commonInstructionSet
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.DockIdentity
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.supervisorShipId
import fleet.kernel.StartupBarrier
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.net.HttpClientApi
import fleet.ship.desktop.SupervisorShipLauncher.Companion.logger
import fleet.supervisor.impl.ship.remoteFsdWorker
import fleet.util.UID
import fleet.util.async.Consumed
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Ship launcher registered for SupervisorShipParams; the type and serializer both come from that
 * params class.
 */
class SupervisorShipLauncher : TypedShipLauncher<SupervisorShipParams> {
  override val shipType: ShipType
    get() = SupervisorShipParams.type

  override val serializer: KSerializer<SupervisorShipParams> = SupervisorShipParams.serializer()

  override suspend fun withShip(
    shipParams: SupervisorShipParams,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  ) {
    // Nesting order matters: the frontend and its plugins are only started once the supervised
    // workspace data exists, and body runs inside all of them.
    withShipForSupervisor(shipParams, shipId, localFsd, coordinatesResolution, moduleLayerLoader, shipBundle) { supervisedWorkspace ->
      withFleetProductFrontend(
        supervisedWorkspace.pluginsMode,
        true,
        supervisedWorkspace.host,
        supervisedWorkspace.workspaceId,
        shipId,
        shipParams,
        localFsd,
        Skeleton.default(),
        supervisedWorkspace.fusApis,
        // plugin debugging and debugging flags have no parameter here and are left out
        enableLayoutRecovery = supervisedWorkspace.enableLayoutRecovery,
        windowLayoutRenderFn = ::SupervisorWindowView,
      ) { frontendShip ->
        supervisedWorkspace.pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
          logger.debug("launched supervisor frontend")
          // frontendExists runs in a kernel change before the workspace kernel is registered or
          // supervision begins.
          change {
            frontendExists()
          }
          // registers the workspace kernel once the local workspace is available
          val job = launch {
            val workspaceKernel = supervisedWorkspace.localWorkspaceDeferred.await().transactor
            change {
              new(WorkspaceKernelEntity) {
                it[WorkspaceKernelEntity.kernelAttr] = workspaceKernel
              }
            }
          }
          // Supervision runs with the registration job held through use, and body is passed
          // straight through to withSupervisorShip.
          job.use {
            spannedScope("supervise") {
              withSupervisorShip(frontendShip, DefaultThemeEntity.single().defaultTheme, supervisedWorkspace.localSettings, supervisedWorkspace.fusApis.mainFusApi, body)
            }
          }
        }
        // Logged only after frontend plugin installation, and with it supervision, has returned.
        logger.debug("supervisor exited")
      }
    }
  }

  companion object {
    /**
     * Shared with the top-level functions here through the Companion.logger import.
     */
    val logger: KLogger = KLoggers.logger(SupervisorShipLauncher::class)
  }
}

/**
 * Builds the plugin installation for a supervised ship, then runs body inside the server request
 * dispatcher. The shortCircuited flag decides both the installation mode and the installation's
 * async flag.
 */
internal suspend fun CoroutineScope.withShipForSupervisorBody(
  commonKernel: Transactor,
  shortCircuited: Boolean,
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?,
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  host: HostId,
  shipParams: SupervisorShipParams,
  body: suspend CoroutineScope.(SupervisedWorkspaceData) -> Unit,
) {
  // shortCircuited picks the mode and the async flag: true gives ShortCircuit over commonKernel
  // with async true, and false gives Separate with async false.
  val installationMode = if (shortCircuited) {
    PluginInstallation.Mode.ShortCircuit(commonKernel)
  }
  else {
    PluginInstallation.Mode.Separate
  }

  // The ship bundle's module layer is the only parent layer for plugin layers.
  val pluginInstallation = PluginInstallation(
    mode = installationMode,
    coordinatesResolution = coordinatesResolution,
    loader = moduleLayerLoader,
    dockModuleLayerLoader = dockModuleLayerLoader,
    parentLayers = listOf(shipBundle.moduleLayer),
    async = shortCircuited,
  )
  withServerRequestDispatcher(supervisorServerRequest(
    shipId,
    workspaceId,
    localFsd,
    host,
    shipBundle,
    pluginInstallation,
    shortCircuited,
    shipParams,
    body,
  ))
}

/**
 * Runs body once the supervisor's transactor and plugin installation are set up, and logs
 * termination when it returns.
 */
suspend fun withShipForSupervisor(
  shipParams: SupervisorShipParams,
  shipId: ShipId,
  localFsd: LocalFsd,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.(workspace: SupervisedWorkspaceData) -> Unit,
) {
  // Any other ship id fails with IllegalArgumentException before a context or kernel is created.
  require(shipId == supervisorShipId) { "Supervisor is a singleton and can only be launched with id $supervisorShipId" }

  logger.info { "starting frontend with $shipParams" }
  // Each launch gets its own StartupBarrier backed by a fresh Job, named after the ship.
  withContext(
    CoroutineName("SupervisorShipLauncher $shipId") + StartupBarrier(Job())
  ) {
    // The workspace id reuses the ship id, so the ship id string must parse as a UID.
    val workspaceId = WorkspaceId(UID.fromString(shipId.id))
    val dockIdentity = DockIdentity.fromContext()
    // This stays null when the context carries no dock module layer loader, and null is passed on
    // as is.
    val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
    val host = HostId(UID.fromString(dockIdentity.hostId))
    // This is fixed to true, so the supervisor always installs plugins in ShortCircuit mode with
    // async on.
    val shortCircuited = true
    withTransactorBootstrap(LeaderTransactorMiddleware(commonInstructionSet.encoder())) {
      withShipForSupervisorBody(
        commonKernel = it,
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
        // the local workspace reaches runWorkspaceServer through withShipContext, so no getLocalWorkspace is passed
      )
    }
  }
  logger.debug("ship terminated")
}

internal suspend fun CoroutineScope.runWorkspaceServer(
  workspaceId: WorkspaceId,
  localWorkspace: LocalWorkspace,
  cc: (suspend (LocalWorkspace) -> Consumed),
): Consumed {
  // Starts the server side for a local workspace, calls cc with it, and returns cc's Consumed.
  logger.info { "started local workspace server with id $workspaceId listening on ${localWorkspace.realAddress}" }
  val publishingWorkspaceData = waitForWorkspacePublishingData()
  // restrict the published workspace to waiting-list authorization
  change {
    if (publishingWorkspaceData.exists()) {
      publishingWorkspaceData[WorkspacePublishingDataEntity.authorizersAttr] = listOf(AuthorizerSpec.WaitingList)
    }
  }
  // The remote FSD worker takes the HttpClientApi from the coroutine context and runs as a job
  // held by use while cc runs.
  return launch {
    remoteFsdWorker(coroutineContext[HttpClientApi]!!)
  }.use {
    cc(localWorkspace)
  }.also {
    // Logged after cc has returned, just before its result is handed back.
    logger.info { "shutting down workspace server with id $workspaceId" }
  }
}
