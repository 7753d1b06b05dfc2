/*
 * Connects to the local workspace server over HTTP. connect waits for the workspace, builds the
 * client endpoint from its real host, port and clientId, and hands the connection to a Ktor
 * transport factory. The factory is given the workspace secret under the workspace-secret key. The
 * HTTP engine must come from an HttpClientApi element in the caller's coroutine context.
 */
package fleet.ship.desktop

import fleet.net.HttpClientApi
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.TransportStats
import fleet.rpc.ktor.ktorTransportFactory
import fleet.rpc.ktor.workspaceServerClientEndpoint
import fleet.workspace.LocalWorkspace
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow

internal class WorkspaceServerHttpTransportFactory(
  val server: Deferred<LocalWorkspace>,
  val clientId: ClientId,
) : FleetTransportFactory {
  override suspend fun connect(transportStats: MutableStateFlow<TransportStats>, body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit) {
    // Suspends until the deferred workspace is ready; if that deferred failed, await rethrows its
    // exception.
    val workspace = server.await()
    val url = workspaceServerClientEndpoint(workspace.realAddress.host, workspace.realAddress.port, clientId)
    val httpClientEngine = coroutineContext[HttpClientApi]?.httpClientEngine()
    if (httpClientEngine != null) {
      val ktorTransportFactory = ktorTransportFactory(httpClientEngine, url, mapOf("workspace-secret" to workspace.secret))
      ktorTransportFactory.connect(transportStats, body)
    } else {
      // Throws IllegalStateException before any connection attempt when the context has no
      // HttpClientApi, or when its engine is null.
      error("must have an HttpClientApi in coroutine context")
    }
  }
}
