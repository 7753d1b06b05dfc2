/*
 * Launches the Air desktop frontend for a local workspace, as an object usable as a suspend
 * function of a coroutine scope and deferred local settings. Each call nests three wrappers:
 * LocalStorage.withPrefix("frontend"), a local frontend kernel built from the deferred workspace
 * and ship bundle, and a block that supplies FUS APIs. Inside them it builds the theme, resource
 * reader and app-entity initializer, then hands everything to withFrontend. The ship that
 * withFrontend gives back is passed to shipLifecycle, together with the caller's body.
 */
package fleet.ship.desktop.air

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.isEphemeral
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.windowIdToReuse
import fleet.frontend.ui.layout.window.renderAirWindowLayout
import fleet.rpc.client.proxy.requireServiceProxy
import fleet.ship.LocalFsd
import fleet.ship.desktop.PluginInstallation
import fleet.ship.desktop.withFrontend
import fleet.ship.desktop.withFrontendFusApis
import fleet.ship.desktop.withLocalFrontendKernel
import fleet.themes.DefaultTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Implements the suspend function type, so an instance can be passed wherever a (CoroutineScope,
 * Deferred<LocalSettings>) block is expected; the constructor values are only stored here and are
 * read inside invoke.
 */
internal class FrontendLaunchBlock(private val localWorkspaceDeferred: Deferred<LocalWorkspace>,
                                   private val shipBundle: ShipBundle,
                                   private val transientShipParams: Map<String, Any?>,
                                   private val pluginsMode: PluginConfigResolutionMode,
                                   private val workspaceId: WorkspaceId,
                                   private val shipId: ShipId,
                                   private val shipParams: LocalWorkspaceParams,
                                   private val localFsd: LocalFsd,
                                   private val host: HostId,
                                   private val pluginsInstallation: PluginInstallation,
                                   private val body: suspend CoroutineScope.(Ship) -> Unit) : suspend (CoroutineScope, Deferred<LocalSettings>) -> Unit {

  /**
   * Each call makes new theme, reader, initializer and lambda objects, so separate calls share
   * only the constructor values.
   */
  override suspend fun invoke(scope: CoroutineScope, settings: Deferred<LocalSettings>) {
    LocalStorage.withPrefix("frontend") {
        // The kernel gets the Deferred itself rather than an awaited workspace, so this call does
        // not wait on the workspace before the kernel starts.
        withLocalFrontendKernel(
            true,
            localWorkspaceDeferred,
            shipBundle
          ) {
          // The fusApis given here is used twice: once as a withFrontend argument and once
          // captured by the lambda that calls shipLifecycle.
          withFrontendFusApis { fusApis ->
            requireServiceProxy()

            // Read from the transient params and passed to withFrontend.
            val windowIdToReuse = transientShipParams.windowIdToReuse
            // Read from the current coroutine context, which at this point sits inside the
            // storage, kernel and FUS blocks.
            val shipScope = ShipScope.fromContext()
            val defaultTheme = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
            // Its only use is as the withFrontend resource reader.
            val frontendResourceReader = AirFrontendResourceReader()
            // The same defaultTheme instance goes to the app entities init and to withFrontend, so
            // both fall back to the same dark and light themes.
            val appEntitiesInit = AirAppEntitiesInit(shipParams, shipScope, shipId, host, localFsd, defaultTheme)
            // Wrapping the call in a lambda delays it: openLocalWorkspace runs only when
            // withFrontend runs this activity before the startup barrier is released.
            val openLocalWorkspaceActivity: suspend CoroutineScope.() -> Unit = { openLocalWorkspace(shipParams) }
            // For each Ship that withFrontend passes in, shipLifecycle is called with the
            // workspace id, FUS APIs, plugin installation, deferred workspace and the caller's
            // body, so the caller's body reaches the ship only by way of shipLifecycle.
            val launchWorkspaceInWindow: suspend CoroutineScope.(Ship) -> Unit = { ship -> shipLifecycle(workspaceId, fusApis, pluginsInstallation, localWorkspaceDeferred, body, ship) }

            // The ship is persisted only when the transient params are not ephemeral.
            withFrontend(pluginsMode,
                         provideMarketplaceRepository = true,
                         workspaceId,
                         shipId,
                         shipParams,
                         localFsd,
                         skeleton = Skeleton.default(),
                         fusApis,
                         windowIdToReuse,
                         persistShip = !transientShipParams.isEphemeral,
                         // the Air layout recovery gives the frontend its window, laid out by renderAirWindowLayout
                         withLayoutRecovery = ::recoverAirLayout,
                         // frontendActions and onlyOnLastWindowClose = false are dropped: withFrontend has no such parameters.
                         initAppEntities = appEntitiesInit,
                         performUntilStartupBarrierIsReleasedActivity = openLocalWorkspaceActivity,
                         defaultTheme = defaultTheme,
                         frontendResourceReader = frontendResourceReader,
                         windowLayoutRenderFn = ::renderAirWindowLayout,
                         body = launchWorkspaceInWindow)
          }
        }
      }
  }
}
