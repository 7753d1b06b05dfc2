/*
 * Builds the handler for one supervisor request connection. Given a LocalConnection, it first
 * decides how plugin configs are resolved, then opens the local workspace as a resource inside a
 * saga scope. It then starts the supervised frontend on the deferred workspace. Starting the
 * resource with async lets the frontend begin before the workspace is ready, and use keeps the
 * workspace alive only while startSupervisedFrontend runs. One pluginsMode value is computed per
 * connection and passed to both sides, so both resolve plugins the same way.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisorShipParams
import fleet.kernel.sagaScope
import fleet.preferences.fleetProperty
import fleet.ship.LocalFsd
import fleet.util.async.async
import fleet.util.async.resource
import fleet.workspace.LocalConnection
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/**
 * Serves one request connection of the supervisor: the workspace opens through withShipContext and
 * is handed, still starting, to the supervised frontend.
 */
internal fun supervisorServerRequest(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  host: HostId,
  shipBundle: ShipBundle,
  pluginInstallation: PluginInstallation,
  shortCircuited: Boolean,
  shipParams: SupervisorShipParams,
  body: suspend CoroutineScope.(SupervisedWorkspaceData) -> Unit,
): suspend CoroutineScope.(LocalConnection) -> Unit = { localConnection ->
  // A configured path to a resolved plugins config takes precedence over the settings-based flow
  val pluginsMode = fleetProperty("fleet.custom.resolved-plugins-configuration.path")?.let {
    // The file is read and decoded on every connection, before the saga starts. An unreadable path
    // or malformed JSON throws here, so no workspace is opened.
    PluginConfigResolutionMode.Resolved(Json.decodeFromString(ResolvedPluginsConfig.serializer(), Path.of(it).toFile().readText()))
  } ?: PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
  sagaScope {
    resource { cc ->
      withShipContext(shipId, workspaceId, localFsd, pluginsMode, host, shipBundle, localConnection, pluginInstallation, cc)
    }.async().use { localWorkspaceDeferred ->
      startSupervisedFrontend(shortCircuited, localWorkspaceDeferred, shipBundle, shipParams, body, pluginInstallation, pluginsMode, host, workspaceId)
    }
  }
}
