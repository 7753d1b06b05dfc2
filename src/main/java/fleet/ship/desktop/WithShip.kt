/*
 * Runs a ship inside a transactor bootstrap. It derives workspace and host ids from the ship id
 * and the dock identity, then builds a PluginInstallation whose mode depends on short-circuit
 * mode. It then opens a server request dispatcher and runs the ship saga there with the caller's
 * body.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.common.commonInstructionSet
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.sagaScope
import fleet.modules.api.FleetModuleLayerLoader
import fleet.preferences.isFleetShortCircuitMode
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.workspace.withServerRequestDispatcher
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.withShip(
  shipId: ShipId,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  shipBundle: ShipBundle,
  localFsd: LocalFsd,
  shipParams: Unit,
  postInstall: PostInstall? = null,
  body: suspend CoroutineScope.(ship: Ship) -> Unit,
) {
  val workspaceId = WorkspaceId(UID.fromString(shipId.id))
  val dockIdentity = DockIdentity.fromContext()
  // Null when the coroutine context has no dock module layer loader entry.
  val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
  val host = HostId(UID.fromString(dockIdentity.hostId))
  val shortCircuitModules = isFleetShortCircuitMode()
  val transactorMiddleware = LeaderTransactorMiddleware(commonInstructionSet.encoder())
  withTransactorBootstrap(transactorMiddleware) { storage ->
    val pluginInstallation = PluginInstallation(
      mode = when {
        // In short-circuit mode plugins share the bootstrap's transactor storage and install
        // asynchronously; otherwise they are installed separately and synchronously.
        shortCircuitModules -> PluginInstallation.Mode.ShortCircuit(commonTransactor = storage)
        else -> PluginInstallation.Mode.Separate
      },
      coordinatesResolution = coordinatesResolution,
      loader = moduleLayerLoader,
      dockModuleLayerLoader = dockModuleLayerLoader,
      parentLayers = listOf(shipBundle.moduleLayer),
      async = shortCircuitModules
    )
    withServerRequestDispatcher { localConnection ->
      sagaScope(withShipSagaBody(shipId, workspaceId, localFsd, host, shipBundle, localConnection, pluginInstallation, shortCircuitModules, shipParams, postInstall, body))
    }
    // Reached only once the dispatcher block, and so the saga, has returned normally.
    PostInstallationWorkspaceShipLauncher.logger.debug("workspace server terminated")
  }
}
