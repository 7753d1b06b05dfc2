/*
 * Wraps the remote kernel step in sagaScope by forwarding every held value and the body to a
 * RemoteKernelBlock, whose two-scope signature matches the block that sagaScope takes.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.sagaScope
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope

internal class SagaScopeBlock(
  private val serviceProxy: ServiceProxy,
  private val userId: UserId,
  private val clientId: ClientId,
  private val instructionSet: InstructionSet,
  private val body: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope): Unit =
    sagaScope(
      RemoteKernelBlock(serviceProxy, userId, clientId, instructionSet, body)
    )
}
