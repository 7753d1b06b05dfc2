// Stands in for the absent platform package fleet.rpc.ktor: the workspace server's client endpoint
// URL and the HTTP transport factory, which connects in-process (see fleet.rpc.core).
package fleet.rpc.ktor

import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.inProcessTransportFactory

fun ktorTransportFactory(engine: Any, url: String, headers: Map<String, String>): FleetTransportFactory =
  inProcessTransportFactory("http ($engine)", url, headers)

fun workspaceServerClientEndpoint(host: String, port: Int, clientId: ClientId): String =
  workspaceServerClientEndpoint("$host:$port", clientId)

fun workspaceServerClientEndpoint(address: String, clientId: ClientId): String =
  "ws://$address/rpc?clientId=${clientId.uid.id}"
