// Stands in for the absent platform package fleet.common.topology.impl: puts the RPC invocation handler
// factory of a client into the coroutine context for a block.
package fleet.common.topology.impl

import fleet.rpc.core.InvocationHandlerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class RpcContext(val invocationHandlerFactory: InvocationHandlerFactory) : AbstractCoroutineContextElement(RpcContext) {
  companion object Key : CoroutineContext.Key<RpcContext>
}

suspend fun <T> setupRpcContext(invocationHandlerFactory: InvocationHandlerFactory, body: suspend CoroutineScope.() -> T): T =
  withContext(RpcContext(invocationHandlerFactory), body)
