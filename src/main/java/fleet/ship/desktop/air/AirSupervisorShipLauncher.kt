/*
 * Starts the Air supervisor ship. withShip gets a supervised workspace, then opens a frontend that
 * uses the Air window view, resource reader and one shared default theme. Inside frontend plugin
 * installation it marks the frontend as present and starts a background job that registers the
 * workspace kernel. While that job runs, it supervises the frontend ship with the caller's body.
 * The debug messages around this bracket the supervisor's lifetime.
 */
package fleet.ship.desktop.air

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipType
import fleet.dock.connectors.Air
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.SupervisorShipParams
import fleet.frontend.FrontendPluginsMode
import fleet.frontend.layout.recovery.withAirLayoutRecovery
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.change
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.tracing.spannedScope
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.ship.desktop.SupervisorShipLauncher
import fleet.ship.desktop.frontendExists
import fleet.ship.desktop.initAppEntities
import fleet.ship.desktop.withFrontend
import fleet.ship.desktop.withShipForSupervisor
import fleet.supervisor.impl.ship.withSupervisorShip
import fleet.supervisor.impl.welcomescreen.air.AirSupervisorWindowView
import fleet.themes.DefaultTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.util.async.use
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

class AirSupervisorShipLauncher : TypedShipLauncher<SupervisorShipParams> {
  companion object {
    val logger = KLoggers.logger(AirSupervisorShipLauncher::class)
  }

  /**
   * Read from Air.supervisorShipType on each access rather than stored in the launcher.
   */
  override val shipType: ShipType get() = Air.supervisorShipType
  /**
   * Decodes and encodes the SupervisorShipParams that withShip receives.
   */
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
    // All the work below runs inside the workspace block, using the workspace's plugin mode, ids,
    // FUS APIs, host and settings.
    withShipForSupervisor(shipParams, shipId, localFsd, coordinatesResolution, moduleLayerLoader, shipBundle) { supervisedWorkspace ->
      val shipScope = ShipScope.fromContext()
      // One instance is shared by initAppEntities and withFrontend, so the app entities and the
      // frontend start from the same dark and light pair.
      val defaultTheme = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
      // Layout recovery is attached only when the workspace enables it.
      withFrontend(
        pluginsMode = supervisedWorkspace.pluginsMode,
        provideMarketplaceRepository = true,
        workspaceId = supervisedWorkspace.workspaceId,
        shipId = shipId,
        shipParams = shipParams,
        localFsd = localFsd,
        skeleton = Skeleton.default(),
        fusApis = supervisedWorkspace.fusApis,
        // platformSpecificDi = false is dropped: withFrontend has no such parameter.
        withLayoutRecovery = if (supervisedWorkspace.enableLayoutRecovery) ::recoverAirLayout else null,
        // setupSystemProxySettings = false is dropped: withFrontend has no such parameter.
        initAppEntities = { initAppEntities(shipParams, shipScope, shipId, supervisedWorkspace.host, localFsd.localFsdHostId, defaultTheme, "Air") },
        defaultTheme = defaultTheme,
        frontendResourceReader = AirFrontendResourceReader(),
        windowLayoutRenderFn = ::AirSupervisorWindowView
      ) { frontendShip ->
        supervisedWorkspace.pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
          // This is logged through SupervisorShipLauncher's logger, not this class's own companion
          // logger.
          SupervisorShipLauncher.logger.debug("launched supervisor frontend")

          // Records that the frontend exists in its own transaction, before kernel registration
          // and supervision start.
          change {
            frontendExists()
          }

          // registers the workspace kernel once the local workspace is available
          launch {
            // Suspends only this child coroutine until the local workspace is ready, and keeps
            // just its transactor, so supervision below is not held up by the wait.
            val workspaceKernel = supervisedWorkspace.localWorkspaceDeferred.await().transactor
            change {
              WorkspaceKernelEntity.new {
                it[WorkspaceKernelEntity.kernelAttr] = workspaceKernel
              }
            }
          }.use {
            // Wraps supervision in a span named supervise, so its whole duration is traced.
            spannedScope("supervise") {
              // The theme is read back from the one DefaultThemeEntity in the database, not from
              // the local defaultTheme value; single() requires exactly one such entity.
              withSupervisorShip(
                frontendShip,
                defaultTheme = DefaultThemeEntity.single().defaultTheme,
                localSettings = supervisedWorkspace.localSettings,
                fusApi = supervisedWorkspace.fusApis.mainFusApi,
                body = body
              )
            }
          }
        }
        // Reached only after the plugin installation block, and so supervision, has returned.
        SupervisorShipLauncher.logger.debug("supervisor exited")
      }
    }
  }
}
