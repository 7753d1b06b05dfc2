// Stands in for the absent platform package fleet.rpc.client: the client id and the RPC client,
// which connects through a transport factory (again while nothing answers) and serves proxies of what the reached
// endpoint offers.
package fleet.rpc.client

import fleet.rpc.client.proxy.EndpointServiceProxy
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.InvocationHandlerFactory
import fleet.rpc.core.RpcInterceptor
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.TransportStats
import fleet.util.UID
import fleet.util.async.Resource
import fleet.util.async.resource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class ClientId(val uid: UID)

class FleetClient(transport: Transport<TransportMessage>) : AbstractCoroutineContextElement(FleetClient) {
  companion object Key : CoroutineContext.Key<FleetClient>

  private val serviceProxy: ServiceProxy = EndpointServiceProxy(transport.endpoint, transport.url)

  fun asServiceProxy(): ServiceProxy = serviceProxy

  val invocationHandlerFactory: InvocationHandlerFactory = object : InvocationHandlerFactory {
    override val serviceProxy: ServiceProxy = this@FleetClient.serviceProxy
  }
}

/**
 * Connects through [transportFactory] when used; the client lives until the consumer returns. While nothing answers at
 * the far end, the connection drops and the client connects again after [RECONNECT_DELAY_MS], asking the factory anew.
 */
fun fleetClient(
  clientId: ClientId,
  transportFactory: FleetTransportFactory,
  additionalRpcInterceptor: RpcInterceptor,
  shouldFailFast: Boolean,
): Resource<FleetClient> = resource { cc ->
  val connected = CompletableDeferred<Transport<TransportMessage>>()
  val transportStats = MutableStateFlow(TransportStats())
  val connection = launch {
    while (true) {
      transportFactory.connect(transportStats) { transport ->
        connected.complete(transport)
        if (transport.endpoint != null) awaitCancellation()
      }
      delay(RECONNECT_DELAY_MS)
    }
  }
  try {
    cc(FleetClient(connected.await()))
  }
  finally {
    connection.cancelAndJoin()
    System.err.println("rpc: client ${clientId.uid} closed")
  }
}

const val RECONNECT_DELAY_MS = 200L
