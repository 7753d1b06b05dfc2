// Stands in for the absent platform package fleet.kernel.rebase: instruction sets and the
// leader/follower transactor middlewares as plain holders; no rebasing is done.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.TransactorMiddleware

class InstructionSet {
  fun encoder(): InstructionEncoder = InstructionEncoder(this)
}

class InstructionEncoder(val instructionSet: InstructionSet)

class LeaderTransactorMiddleware(val instructionEncoder: InstructionEncoder) : TransactorMiddleware

class FollowerTransactorMiddleware(val instructionEncoder: InstructionEncoder) : TransactorMiddleware

interface RemoteKernel

const val REMOTE_KERNEL_SERVICE_ID: String = "RemoteKernel"

fun ChangeScope.initWorkspaceClock() {}
