/*
 * Starts a local workspace server and runs a frontend body against it. It first builds a plugin
 * installation and picks how plugin configs are resolved. Then, inside a server request dispatcher
 * and a saga scope, it wraps workspaceResource as a resource and starts it asynchronously under
 * the coroutine name "local workspace". CapturedSettingsBlock receives that deferred workspace,
 * together with the ship parameters and body, and runs under the frontend logging context.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.kernel.Transactor
import fleet.kernel.sagaScope
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.preferences.fleetProperty
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.util.async.async
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.logging.shared.FleetMDC
import fleet.workspace.withServerRequestDispatcher
import java.nio.file.Path
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

suspend fun CoroutineScope.runWorkspaceServer(
  transactor: Transactor,
  shortCircuited: Boolean,
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?,
  shipId: ShipId,
  localFsd: LocalFsd,
  command: LocalWorkspaceCommand,
  transientShipParams: Map<String, Any>,
  shipParams: LocalWorkspaceParams,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // shortCircuited chooses ShortCircuit mode carrying the transactor, otherwise Separate, and is
  // also passed as the last argument; the ship bundle's module layer is the only layer in the
  // list.
  val pluginsInstallation = PluginInstallation(
    if (shortCircuited) PluginInstallation.Mode.ShortCircuit(transactor)
    else PluginInstallation.Mode.Separate,
    coordinatesResolution,
    moduleLayerLoader,
    dockModuleLayerLoader,
    listOf(shipBundle.moduleLayer),
    shortCircuited
  )
  // An explicitly configured resolved plugins file takes precedence over the settings-based configs
  val pluginsMode = fleetProperty("fleet.custom.resolved-plugins-configuration.path")?.let {
    val file = Path.of(it).toFile()
    // The file is read whole and decoded before any server work starts, so a missing file or
    // malformed JSON throws out of this function right here.
    val config = Json.decodeFromString(ResolvedPluginsConfig.serializer(), file.readText())
    PluginConfigResolutionMode.Resolved(config)
  } ?: run {
    PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
  }

  withServerRequestDispatcher { localConnection ->
    sagaScope {
      val dockIdentity = DockIdentity.fromContext()
      // Both the host id and shipId.id must parse as UID strings; the workspace id reuses the ship
      // id's UID.
      val host = HostId(UID.fromString(dockIdentity.hostId))
      val workspaceId = WorkspaceId(UID.fromString(shipId.id))

      workspaceResource(
        shipId, workspaceId, localFsd, pluginsMode,
        host, shipBundle, localConnection, pluginsInstallation,
        command
      ).let { resource(it) }.let { resource ->
        resource.async().onContext(CoroutineName("local workspace"))
      }.use { localWorkspaceDeferred ->
        withContext(FleetMDC.forFrontend(shipId.id, workspaceId.uid.id)) {
          // The block gets the workspace as a deferred value rather than a finished one.
          CapturedSettingsBlock(shortCircuited, localWorkspaceDeferred, shipBundle,
                           transientShipParams, shipParams, pluginsMode,
                           host, workspaceId, shipId, localFsd,
                           pluginsInstallation, body).invoke(this)
        }
        // Reached once the frontend block has returned.
        LocalWorkspaceShipLauncher.logger.debug("frontend terminated")
      }
    }
  }
  // Reached only after the whole dispatcher block has completed.
  LocalWorkspaceShipLauncher.logger.debug("workspace server terminated")
}
