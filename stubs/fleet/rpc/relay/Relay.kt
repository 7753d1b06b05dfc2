// Stands in for the absent platform package fleet.rpc.relay: lobby addresses and sessions, and the
// relay transport factory, which connects in-process (see fleet.rpc.core); no lobby runs in this
// process, so the connection is recorded and runs without a peer.
package fleet.rpc.relay

import fleet.dock.connectors.region.RegionUrlMapper
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.inProcessTransportFactory
import fleet.rpc.relay.jwt.JWKThumbprint
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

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
): FleetTransportFactory =
  inProcessTransportFactory("relay ($client)", baseUrl, mapOf("externalId" to externalId.value, "clientId" to srcClientId.uid.id))
