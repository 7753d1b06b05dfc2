/*
 * Packages every value a remote frontend needs into one suspend function object, so the launcher
 * can build it and then invoke it with its own scope. The call nests four scopes in order: local
 * settings captured from the dock paths, local storage under the frontend prefix, a remote client
 * and kernel over the given transport, and finally the frontend start call, which receives body
 * and the remaining launch values.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.UserId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.common.commonInstructionSet
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.ship.ShipCommandHandler
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.Skeleton
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.ship.LocalFsd
import fleet.ship.withCapturedLocalSettings
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend callback that runs body inside a ship for a remote workspace: local settings are
 * captured, storage is prefixed "frontend", then a remote client and kernel are opened and
 * withShipFleetFrontend is started on them.
 */
internal class RemoteWorkspaceFrontendBlock(
    private val shipParams: ConnectToRemoteWorkspace,
    private val dockIdentity: DockIdentity,
    private val shipBundle: ShipBundle,
    private val transport: FleetTransportFactory,
    private val clientId: ClientId,
    private val updateConnectionHandler: ShipCommandHandler?,
    private val transientShipParams: Map<String, Any>,
    private val pluginsMode: PluginConfigResolutionMode,
    private val dockHost: HostId,
    private val workspaceId: WorkspaceId,
    private val shipId: ShipId,
    private val localFsd: LocalFsd,
    private val skeleton: Skeleton,
    private val coordinatesResolution: CoordinatesResolution,
    private val moduleLayerLoader: FleetModuleLayerLoader,
    private val dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?,
    private val body: suspend (CoroutineScope, Ship) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val paths = DockPaths.fromContext()
        withCapturedLocalSettings(paths) {
            _ ->
            LocalStorage.withPrefix("frontend") {
                // The user id from the ship parameters takes precedence over the dock identity
                val userId = shipParams.extra["userId"] ?: dockIdentity.userId
                // Either source is parsed with UID.fromString, so an extra userId must be a UID
                // string; when present, it replaces the dock identity's user.
                val userIdUID = UserId(UID.fromString(userId))
                // The message is built inside a lambda, so the logger formats it only when debug
                // output is wanted.
                RemoteWorkspaceShipLauncher.logger.debug { "remote frontend for user $userId, window skeleton $skeleton" }
                // The clientId given to the transport is used again for the remote client, and
                // instructions are encoded with the common instruction set, as in the local
                // launcher.
                withRemoteClientAndKernel(shipBundle = shipBundle, transport = transport, userId = userIdUID, clientId = clientId, instructionSet = commonInstructionSet, body = {
                    // kernel, shipBundleParams, newDockIdentity and sessionId have no counterpart in withShipFleetFrontend.
                    withShipFleetFrontend(body = body, updateConnectionHandler = updateConnectionHandler, transientShipParams = transientShipParams, pluginsMode = pluginsMode, dockHost = dockHost, workspaceId = workspaceId, shipId = shipId, shipParams = shipParams, localFsd = localFsd, skeleton = skeleton, coordinatesResolution = coordinatesResolution, moduleLayerLoader = moduleLayerLoader, dockModuleLayerLoader = dockModuleLayerLoader, shipBundle = shipBundle)
                })
            }
        }
    }
}
