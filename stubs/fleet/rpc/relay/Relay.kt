// Stands in for the absent platform package fleet.rpc.relay: lobby addresses and sessions, and the
// relay transport factory, which connects in-process (see fleet.rpc.core); no lobby runs in this
// process, so the connection is recorded and runs without a peer, save the session that a restarted
// peer published when the property fleet.lobby.peerSession gives one.
package fleet.rpc.relay

import fleet.dock.connectors.region.RegionUrlMapper
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.inProcessTransportFactory
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.TransportStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

@Serializable
data class LobbyAddress(val url: String) {
  companion object {
    fun map(lobbyAddress: LobbyAddress, mapper: RegionUrlMapper): String = mapper.map(lobbyAddress.url)
  }
}

val productionLobbyAddress: LobbyAddress = LobbyAddress(System.getProperty("fleet.lobbyUrl") ?: "wss://lobby.invalid")

data class LobbySession(val info: Map<String, JsonElement>)

fun relayClientTransportFactory(
  engine: Any,
  client: Any,
  baseUrl: String,
  externalId: JWKThumbprint,
  srcClientId: ClientId,
  authorizationFlow: Any?,
  pairingFlow: suspend (LobbySession) -> Unit,
): FleetTransportFactory {
  val relay = inProcessTransportFactory("relay ($client)", baseUrl, mapOf("externalId" to externalId.value, "clientId" to srcClientId.uid.id))
  var peerSession = System.getProperty(PEER_SESSION_PROPERTY)
  return object : FleetTransportFactory {
    override suspend fun connect(transportStats: MutableStateFlow<TransportStats>, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) =
      relay.connect(transportStats) { transport ->
        // the peer's new session goes to the pairing flow once; the connection lasts while the pairing flow runs
        peerSession?.let { info -> launch { pairingFlow(LobbySession(Json.parseToJsonElement(info).jsonObject)) } }
        peerSession = null
        body(transport)
      }
  }
}

/** The session info (a JSON object) that a restarted peer publishes through the lobby, given by the dock's runner. */
const val PEER_SESSION_PROPERTY = "fleet.lobby.peerSession"
