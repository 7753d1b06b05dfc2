/*
 * Starts a workspace for a ship and runs the frontend against it inside one saga scope. The
 * workspace launch runs as an asynchronous resource whose lifetime is bounded by the `use` block.
 * The frontend block runs within that block under a logging context and captured local settings,
 * receiving the pending workspace as a deferred value.
 */
package fleet.ship.desktop.air

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.kernel.sagaScope
import fleet.ship.LocalFsd
import fleet.ship.desktop.PluginInstallation
import fleet.ship.withCapturedLocalSettings
import fleet.util.UID
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.logging.shared.FleetMDC
import fleet.workspace.LocalConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Implements a suspend function type, so an instance can be passed wherever a (CoroutineScope,
 * LocalConnection) handler is expected; constructor values are passed unchanged to the launch and
 * frontend block.
 */
class AirShipSessionRunner(
  private val shipId: ShipId,
  private val localFsd: LocalFsd,
  private val pluginsMode: PluginConfigResolutionMode,
  private val shipBundle: ShipBundle,
  private val pluginsInstallation: PluginInstallation,
  private val transientShipParams: Map<String, Any?>,
  private val shipParams: LocalWorkspaceParams,
  private val body: suspend CoroutineScope.(Ship) -> Unit
) : suspend (CoroutineScope, LocalConnection) -> Unit {

  override suspend operator fun invoke(scope: CoroutineScope, localConnection: LocalConnection) {
    sagaScope {
      val dockIdentity = DockIdentity.fromContext()

      val host = HostId(UID.fromString(dockIdentity.hostId))
      // The workspace id reuses the ship id's UID string, so both identify the session with the
      // same value.
      val workspaceId = WorkspaceId(UID.fromString(shipId.id))

      // Wrapping the launch as a resource and starting it async lets the frontend begin before the
      // workspace is ready.
      resource { cc -> launchWorkspaceWithShip(
        shipId,
        workspaceId,
        localFsd,
        pluginsMode,
        host,
        shipBundle,
        localConnection,
        pluginsInstallation,
        cc
      ) }.async().use { localWorkspaceDeferred ->
        val context = FleetMDC.forFrontend(shipId.id, workspaceId.uid.id)
        // Tags log records from the frontend with the ship and workspace ids.
        withContext(context) {
          val paths = DockPaths.fromContext()
          withCapturedLocalSettings(paths, FrontendLaunchBlock(localWorkspaceDeferred, shipBundle, transientShipParams, pluginsMode, workspaceId, shipId, shipParams, localFsd, host, pluginsInstallation, body))
        }
        // Logged once the frontend block has returned.
        AirShipLauncher.logger.debug("frontend terminated")
      }
    }
  }


}
