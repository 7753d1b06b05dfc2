/*
 * Opens an RPC client over a transport that a state flow can force to disconnect, then runs a
 * ship-loading block with that client in scope. invoke builds the flow and the wrapped transport,
 * opens the client, puts the client and its service proxy into the coroutine context, records the
 * client and the flow in kernel metadata, and then runs WithLoadedShipBlock under captured local
 * settings inside a traced span.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.common.ClientCausalityRequestInterceptor
import fleet.common.DebugDisconnectState
import fleet.common.FleetClientKernelKey
import fleet.common.topology.impl.setupRpcContext
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipBundle
import fleet.frontend.user.UserInjectorRpcInterceptor
import fleet.kernel.Transactor
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.shouldFailFast
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.ClientId
import fleet.rpc.client.fleetClient
import fleet.rpc.client.proxy.asContextElement
import fleet.rpc.core.DebugConnectionState
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.debugDisconnect
import fleet.ship.withCapturedLocalSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

internal class RemoteClientAndKernelBlock(
    private val transport: FleetTransportFactory,
    private val clientId: ClientId,
    private val shipBundle: ShipBundle,
    private val userId: UserId,
    private val instructionSet: InstructionSet,
    private val body: suspend CoroutineScope.() -> Unit,
) {
  suspend operator fun invoke(coroutineScope: CoroutineScope, kernel: Transactor) {
    // Starts in Connect; this flow is stored in kernel meta under DebugDisconnectState, so code
    // holding it can push other states to drive the wrapped transport.
    val debugDisconnectFlow = MutableStateFlow<DebugConnectionState>(DebugConnectionState.Connect)
    val debugConnectTransport = transport.debugDisconnect(debugDisconnectFlow.asStateFlow())
    // shouldFailFast comes from the caller's scope context, so the client's failure behaviour
    // follows the surrounding coroutine.
    fleetClient(
      clientId = clientId,
      transportFactory = debugConnectTransport,
      additionalRpcInterceptor = ClientCausalityRequestInterceptor + UserInjectorRpcInterceptor,
      shouldFailFast = coroutineScope.coroutineContext.shouldFailFast,
    ).use { client ->
      val serviceProxy = client.asServiceProxy()
      // Client and service proxy go into the context so RPC calls made inside the nested blocks
      // use this connection.
      withContext(client + serviceProxy.asContextElement()) {
        setupRpcContext(client.invocationHandlerFactory) {
          // Kernel meta is set before the body runs, so code inside it can read the client and the
          // disconnect flow from the kernel.
          kernel.meta.set(FleetClientKernelKey, client)
          kernel.meta.set(DebugDisconnectState, debugDisconnectFlow)
          spannedScope("wthRemoteClientAndKernel") {
            // DockPaths is read from the current coroutine context.
            withCapturedLocalSettings(DockPaths.fromContext(),
              WithLoadedShipBlock(shipBundle, serviceProxy, userId, clientId, instructionSet, body)
            )
          }
        }
      }
    }
  }
}
