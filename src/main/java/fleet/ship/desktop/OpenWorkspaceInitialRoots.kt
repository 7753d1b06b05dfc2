/*
 * Fetches or creates, within a shared change, the marker entity for initial shared workspace
 * roots.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.InitialSharedWorkspaceRootsInitializedEntity
import fleet.kernel.shared

internal object OpenWorkspaceInitialRoots : (ChangeScope) -> InitialSharedWorkspaceRootsInitializedEntity {
  override fun invoke(scope: ChangeScope): InitialSharedWorkspaceRootsInitializedEntity = scope.shared {
    val existing = InitialSharedWorkspaceRootsInitializedEntity.singleOrNull()
    // A new entity with no attributes is created only when none was found.
    existing ?: new(InitialSharedWorkspaceRootsInitializedEntity) {}
  }
}
