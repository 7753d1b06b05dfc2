package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.ReplayingValue
import fleet.kernel.sharedRead

// Reports whether the local workspace was already initialized, marking it initialized if it was not.
internal object OpenWorkspaceAlreadyInitialized : (ChangeScope) -> ReplayingValue<Boolean> {
  override fun invoke(scope: ChangeScope): ReplayingValue<Boolean> = scope.sharedRead {
    val initialized = LocalWorkspaceInitializedEntity.singleOrNull() != null
    if (!initialized) {
      new(LocalWorkspaceInitializedEntity) {
        it[Durable.storageKeyAttr] = workspaceDbStorageKey
      }
    }
    // Returns the state from before this call: the first call yields false, later calls yield
    // true.
    initialized
  }
}
