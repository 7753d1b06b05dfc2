// Stands in for the absent platform package fleet.rpc.core: transport factories, interceptors and
// the in-process endpoint registry. There is no network: a transport prints where it connects
// (URL and headers) and reaches the endpoint that a workspace server running in this process
// registered under that address ("host:port"); where none runs, the connection is recorded and
// the body runs without a remote end.
package fleet.rpc.core

import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class TransportMessage

data class TransportStats(val connections: Int = 0)

interface Transport<T> {
  val url: String
  /** The in-process endpoint reached, or null when nothing runs at the address in this process. */
  val endpoint: LocalEndpoint?
}

interface FleetTransportFactory {
  suspend fun connect(transportStats: MutableStateFlow<TransportStats>, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit)
}

/** What a server running in this process serves at [address]: services by "route/serviceId". */
class LocalEndpoint(val address: String, val secret: String?, val services: Map<String, Any>)

object LocalEndpoints {
  private val byAddress = ConcurrentHashMap<String, LocalEndpoint>()

  fun register(endpoint: LocalEndpoint) {
    byAddress[endpoint.address] = endpoint
  }

  fun unregister(address: String) {
    byAddress.remove(address)
  }

  fun find(address: String): LocalEndpoint? = byAddress[address]
}

/** The transport the ktor and relay stand-ins build: connects to the in-process endpoint at [url]'s address. */
fun inProcessTransportFactory(kind: String, url: String, headers: Map<String, String>): FleetTransportFactory =
  object : FleetTransportFactory {
    override suspend fun connect(
      transportStats: MutableStateFlow<TransportStats>,
      body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit,
    ) {
      val address = runCatching { URI(url).authority }.getOrNull().orEmpty()
      System.err.println("rpc: $kind connect to $url headers=$headers")
      val found = LocalEndpoints.find(address)
      val endpoint = found?.takeIf { it.secret == null || it.secret == headers["workspace-secret"] }
      when {
        endpoint != null -> System.err.println("rpc: connected in-process to the server at $address")
        found != null -> System.err.println("rpc: the server at $address refused the secret; running without a remote end")
        else -> System.err.println("rpc: nothing runs at $address in this process; running without a remote end")
      }
      transportStats.update { it.copy(connections = it.connections + 1) }
      val transport = object : Transport<TransportMessage> {
        override val url: String = url
        override val endpoint: LocalEndpoint? = endpoint
      }
      coroutineScope { body(transport) }
    }
  }

enum class DebugConnectionState { Connect, Disconnect }

/** Connects only while [state] is Connect; while it is Disconnect, waits. */
fun FleetTransportFactory.debugDisconnect(state: StateFlow<DebugConnectionState>): FleetTransportFactory {
  val delegate = this
  return object : FleetTransportFactory {
    override suspend fun connect(transportStats: MutableStateFlow<TransportStats>, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) {
      state.first { it == DebugConnectionState.Connect }
      delegate.connect(transportStats, body)
    }
  }
}

/** Asks [provider] for the factory to use on every connect. */
fun dynamicTransportFactory(provider: suspend () -> FleetTransportFactory): FleetTransportFactory =
  object : FleetTransportFactory {
    override suspend fun connect(transportStats: MutableStateFlow<TransportStats>, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) {
      provider().connect(transportStats, body)
    }
  }

class FlowScope(val scope: CoroutineScope) : AbstractCoroutineContextElement(FlowScope) {
  companion object Key : CoroutineContext.Key<FlowScope>
}

interface RpcInterceptor {
  operator fun plus(other: RpcInterceptor): RpcInterceptor = RpcInterceptors(listOf(this, other))
}

class RpcInterceptors(val interceptors: List<RpcInterceptor>) : RpcInterceptor

interface InvocationHandlerFactory {
  val serviceProxy: ServiceProxy
}
