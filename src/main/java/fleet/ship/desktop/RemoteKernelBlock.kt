/*
 * Creates the remote kernel service proxy and enters withRemoteKernelAndUser with the user, client
 * and instruction set, and with a block that starts user initialization and then runs body.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.api.topology.WORKSPACE_ROUTE
import fleet.frontend.core.withRemoteKernelAndUser
import fleet.frontend.user.userNameFromSettingsOrDefault
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.REMOTE_KERNEL_SERVICE_ID
import fleet.kernel.rebase.RemoteKernel
import fleet.preferences.isFleetTestMode
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.CoroutineScope

internal class RemoteKernelBlock(
  private val serviceProxy: ServiceProxy,
  private val userId: UserId,
  private val clientId: ClientId,
  private val instructionSet: InstructionSet,
  private val body: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope, CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, sagaScope: CoroutineScope): Unit {
    // The name is read from settings first, so it is already known when the remote kernel call
    // receives it.
    val name = userNameFromSettingsOrDefault()
    // The proxy targets the RemoteKernel API on the workspace route under the remote kernel
    // service id.
    val remoteKernelService = serviceProxy.proxy(
      remoteApiDescriptor<RemoteKernel>(),
      WORKSPACE_ROUTE,
      REMOTE_KERNEL_SERVICE_ID
    )
    // The flag passed here is true except in test mode.
    withRemoteKernelAndUser(
      userId,
      clientId,
      name,
      remoteKernelService,
      !isFleetTestMode(),
      instructionSet,
      LaunchAndUseBlock(userId, body),
    )
  }
}
