// Stands in for the absent platform package fleet.frontend.core: the frontend db storage key, and a frontend kernel
// that follows a remote kernel, with the connecting user as the current user. A workspace kernel running in this
// process is followed through a view of its store; a remote end that is not in this process gives a kernel of its own.
package fleet.frontend.core

import fleet.api.UserId
import fleet.frontend.user.CurrentUserEntity
import fleet.frontend.user.createUserEntity
import fleet.kernel.StorageKey
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.withTransactorView
import fleet.rpc.client.ClientId
import fleet.workspace.WorkspaceRemoteKernel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

val frontendDbStorageKey = StorageKey("frontend")

suspend fun withRemoteKernelAndUser(
  userId: UserId,
  clientId: ClientId,
  userName: String,
  remoteKernel: RemoteKernel,
  checkConsistency: Boolean,
  instructionSet: InstructionSet,
  body: suspend CoroutineScope.() -> Unit,
) {
  val followed = (remoteKernel as? WorkspaceRemoteKernel)?.transactor
                 ?: Transactor(FollowerTransactorMiddleware(instructionSet.encoder()))
  withContext(followed) {
    withTransactorView(3, 3) {
      change {
        val user = createUserEntity(userId, clientId, 0, userName)
        new(CurrentUserEntity) { it[CurrentUserEntity.userAttr] = user }
      }
      body()
    }
  }
}
