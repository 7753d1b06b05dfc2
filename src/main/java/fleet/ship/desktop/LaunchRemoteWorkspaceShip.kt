/*
 * Starts a frontend ship for a remote workspace. It first reads the dock identity, ship scope,
 * optional dock module loader and HTTP client API from the coroutine context. Then it builds one
 * transport: a direct connection reads its address and secret from a state flow that
 * UpdateConnectionHandler can change, and a lobby connection goes through a relay transport whose
 * pairing restarts the ship when its peer restarts. Last, it fixes how plugin configs are
 * resolved, prepares the window skeleton and runs RemoteWorkspaceFrontendBlock inside a logging
 * context, returning once that block returns.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.common.ship.ShipCommandHandler
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.region.requireRegionUrlMapper
import fleet.frontend.auth.clientAuthorizationFlow
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.preferences.fleetProperty
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.dynamicTransportFactory
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.productionLobbyAddress
import fleet.rpc.relay.relayClientTransportFactory
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.util.logging.shared.FleetMDC
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import java.nio.file.Path

/**
 * Builds the transport for a direct or lobby connection, then runs the ship block with logging
 * context until it returns.
 */
internal suspend fun CoroutineScope.launchRemoteWorkspaceShip(
  shipParams: ConnectToRemoteWorkspace,
  shipId: ShipId,
  shipBundle: ShipBundle,
  transientShipParams: Map<String, Any>,
  localFsd: LocalFsd,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  val dockIdentity = DockIdentity.fromContext()
  val shipScope = ShipScope.fromContext()
  val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
  // The workspace id and the dock's host id arrive as strings and are parsed into UIDs before any
  // connection is made.
  val workspaceId = WorkspaceId(UID.fromString(shipParams.workspaceId))
  val dockHost = HostId(UID.fromString(dockIdentity.hostId))
  // A fresh client id per launch, shared by the transport and the ship block.
  val clientId = ClientId(UID.random())
  // Fails fast: both connection kinds need HTTP access, and there is no fallback.
  val httpClientApi = coroutineContext[HttpClientApi] ?: error("must have an HttpClientApi in coroutine context")
  // Stays null for lobby connections; only the direct branch sets it.
  var updateConnectionHandler: ShipCommandHandler? = null
  // Both branches use the same clientId, so the transport identifies itself with the id that is
  // later given to the frontend block.
  val transportFactory: FleetTransportFactory = when (shipParams) {
    is ConnectToRemoteWorkspace.Direct -> {
      // Address is "host:port", e.g. host h and port 5000 give "h:5000". The flow lets the handler
      // swap address and secret later.
      val addressFlow = MutableStateFlow(AddressAndSecret("${shipParams.host}:${shipParams.port}", shipParams.secret))
      // The handler and the transport lambda hold the same flow, so a new address or secret sent
      // to the handler reaches the transport factory through it.
      updateConnectionHandler = UpdateConnectionHandler(addressFlow)
      dynamicTransportFactory { workspaceTransportFactory(addressFlow, httpClientApi, clientId) }
    }
    is ConnectToRemoteWorkspace.Lobby -> {
      // run makes the region URL mapper the receiver, so this in the call below is the mapper used
      // to map the lobby address.
      requireRegionUrlMapper().run {
        // The relay transport's engine and client both come from the HttpClientApi found in the
        // context.
        val engine = httpClientApi.httpClientEngine()
        val client = httpClientApi.httpClient()
        // A null lobby address falls back to productionLobbyAddress, and each pairing session is
        // passed to restartShipOnPeerRestart with this ship's scope and id.
        relayClientTransportFactory(
          engine = engine,
          client = client,
          baseUrl = LobbyAddress.map(
            lobbyAddress = shipParams.lobbyAddress ?: productionLobbyAddress,
            mapper = this
          ),
          externalId = JWKThumbprint(shipParams.sessionThumbprint),
          srcClientId = clientId,
          authorizationFlow = clientAuthorizationFlow(),
          pairingFlow = { session -> restartShipOnPeerRestart(shipScope, shipId, session) }
        )
      }
    }
  }
  // When the property is set, the file is read and decoded once, so a missing file or bad JSON
  // throws before the ship starts. Otherwise configs follow settings.
  val pluginsMode = fleetProperty("fleet.custom.resolved-plugins-configuration.path")?.let { resolvedPluginsConfigurationPath ->
    val configFile = Path.of(resolvedPluginsConfigurationPath)
    // The text is decoded with the serializer of ResolvedPluginsConfig, so the file must hold JSON
    // of that shape; the result pins the plugin configs instead of letting them follow settings.
    val resolvedPluginsConfig = Json.decodeFromString(
      string = configFile.toFile().readText(),
      deserializer = ResolvedPluginsConfig.serializer())
    PluginConfigResolutionMode.Resolved(resolvedPluginsConfig)
  } ?: PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())

  // The skeleton comes from the extra parameter named skeleton, which may be absent;
  // prepareSkeleton receives the value either way.
  val skeleton = prepareSkeleton(shipParams.extra["skeleton"])
  // The logging context is built from the ship id and the workspace id string.
  val fmdc = FleetMDC.forFrontend(shipId.id, workspaceId.uid.id)

  // Ship and workspace ids go into the logging context for the whole ship lifetime.
  withContext(fmdc) {
    // The block is built with every launch value and invoked with the withContext scope, so it
    // runs inside the logging context.
    RemoteWorkspaceFrontendBlock(
      shipParams = shipParams,
      dockIdentity = dockIdentity,
      shipBundle = shipBundle,
      transport = transportFactory,
      clientId = clientId,
      updateConnectionHandler = updateConnectionHandler,
      transientShipParams = transientShipParams,
      pluginsMode = pluginsMode,
      dockHost = dockHost,
      workspaceId = workspaceId,
      shipId = shipId,
      localFsd = localFsd,
      skeleton = skeleton,
      coordinatesResolution = coordinatesResolution,
      moduleLayerLoader = moduleLayerLoader,
      dockModuleLayerLoader = dockModuleLayerLoader,
      body = body
    ).invoke(this)
  }
  // Reached only when the ship block returns normally.
  RemoteWorkspaceShipLauncher.logger.debug("frontend terminated")
}
