/*
 * Builds the saga body of the post-install ship. It resolves the plugins mode and opens the ship
 * workspace as an async resource. Inside captured local settings and frontend-prefixed local
 * storage, it starts a local frontend kernel over the deferred workspace. The frontend plugin
 * installation then runs the post-install step against that same deferred workspace. Because of
 * the nesting, use releases the workspace resource only after every frontend layer has returned.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.PostInstall
import fleet.frontend.FrontendPluginsMode
import fleet.preferences.fleetProperty
import fleet.ship.LocalFsd
import fleet.ship.withCapturedLocalSettings
import fleet.util.async.async
import fleet.util.async.resource
import fleet.workspace.LocalConnection
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/**
 * The post-install ship's saga: the workspace opens through shipWorkspaceScope, and the frontend
 * runs the post-install hooks in it. The dock quits when they are done, so body and shipParams are
 * not used.
 */
internal fun withShipSagaBody(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  host: HostId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginInstallation: PluginInstallation,
  shortCircuitModules: Boolean,
  shipParams: Unit,
  postInstall: PostInstall?,
  body: suspend CoroutineScope.(Ship) -> Unit,
): suspend CoroutineScope.(CoroutineScope) -> Unit = {
  // A configured path to a resolved plugins config takes precedence over the settings-based flow
  val pluginsMode = fleetProperty("fleet.custom.resolved-plugins-configuration.path")?.let {
    // Same precedence as for supervisor requests. A bad path or bad JSON fails the saga before the
    // workspace resource is created.
    PluginConfigResolutionMode.Resolved(Json.decodeFromString(ResolvedPluginsConfig.serializer(), Path.of(it).toFile().readText()))
  } ?: PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
  resource { cc ->
    shipWorkspaceScope(shipId, workspaceId, localFsd, pluginsMode, host, shipBundle, localConnection, pluginInstallation, cc)
  }.async().use { localWorkspaceDeferred ->
    withCapturedLocalSettings(DockPaths.fromContext()) { _ ->
      LocalStorage.withPrefix("frontend") {
        withLocalFrontendKernel(shortCircuitModules, localWorkspaceDeferred, shipBundle) {
          // entering the frontend side releases the workspace side of a short-circuit installation
          pluginInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
            // A null postInstall is rejected here, after the workspace resource and the frontend
            // kernel have already been started.
            runFrontendPostInstall(localWorkspaceDeferred, postInstall ?: error("PostInstall type must be specified"))
          }
        }
      }
    }
  }
}
