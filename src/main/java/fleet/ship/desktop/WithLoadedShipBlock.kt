/*
 * Outermost block of a chain: withLoadedShip gets the ship bundle and a SagaScopeBlock, which
 * leads through sagaScope, RemoteKernelBlock and LaunchAndUseBlock down to body.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.LocalSettings
import fleet.kernel.rebase.InstructionSet
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class WithLoadedShipBlock(
  private val shipBundle: ShipBundle,
  private val serviceProxy: ServiceProxy,
  private val userId: UserId,
  private val clientId: ClientId,
  private val instructionSet: InstructionSet,
  private val body: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope, Deferred<LocalSettings>) -> Unit {
  /**
   * The same serviceProxy, ids, instructionSet and body are forwarded unchanged through each level
   * of the chain.
   */
  override suspend fun invoke(scope: CoroutineScope, settings: Deferred<LocalSettings>) =
    withLoadedShip(
      shipBundle,
      SagaScopeBlock(serviceProxy, userId, clientId, instructionSet, body),
    )
}
