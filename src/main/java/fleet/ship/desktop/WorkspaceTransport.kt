/*
 * Builds a Ktor transport factory for the workspace server from the current address and secret.
 */
package fleet.ship.desktop

import fleet.net.HttpClientApi
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.ktor.workspaceServerClientEndpoint
import fleet.rpc.ktor.ktorTransportFactory
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun workspaceTransportFactory(addressFlow: MutableStateFlow<AddressAndSecret>, httpClientApi: HttpClientApi, clientId: ClientId): FleetTransportFactory {
  // Only the flow's value at call time is read, so later updates to the flow do not change this
  // factory.
  val addressAndSecret = addressFlow.value
  val httpClientEngine = httpClientApi.httpClientEngine()
  // The secret goes under the "workspace-secret" key, along with the client's endpoint for that
  // address.
  return ktorTransportFactory(httpClientEngine, workspaceServerClientEndpoint(addressAndSecret.address, clientId), mapOf("workspace-secret" to addressAndSecret.secret))
}
