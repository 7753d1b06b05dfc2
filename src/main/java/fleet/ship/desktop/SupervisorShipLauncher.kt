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

/**
 * Launcher for the supervisor ship type. Its params are decoded with the serializer below, and the
 * ship is built on a supervised workspace with a supervisor frontend on top.
 */
class SupervisorShipLauncher : TypedShipLauncher<SupervisorShipParams> {
  override val shipType: ShipType
    get() = SupervisorShipParams.type

  override val serializer: KSerializer<SupervisorShipParams> = SupervisorShipParams.serializer()

  override suspend fun withShip(
    shipParams: SupervisorShipParams,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  ) {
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
        enablePluginDebugging = false,
        enableLayoutRecovery = supervisedWorkspace.enableLayoutRecovery,
        isDebugging = false,
        frontendView = ::SupervisorWindowView,
      ) { frontendShip ->
        supervisedWorkspace.pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
          logger.debug("launched supervisor frontend")
          // Records the frontend in a transaction before the supervisor starts.
          change {
            frontendExists(this)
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
          // The supervisor runs inside this block, while the kernel registration job may still be
          // pending.
          job.use {
            spannedScope("supervise") {
              // The caller's body is passed through here, so it runs against the supervisor ship
              // built on the frontend ship.
              withSupervisorShip(frontendShip, DefaultThemeEntity.single().defaultTheme, supervisedWorkspace.localSettings, supervisedWorkspace.fusApis.mainFusApi, body)
            }
          }
        }
        // Reached only after plugin installation and the supervisor body have returned.
        logger.debug("supervisor exited")
      }
    }
  }

  companion object {
    val logger: KLogger = KLoggers.logger(SupervisorShipLauncher::class)
  }
}
