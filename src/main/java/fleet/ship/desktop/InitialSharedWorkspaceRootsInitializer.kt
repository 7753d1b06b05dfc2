/*
 * Gets or creates the shared-workspace-roots marker entity, stored under the workspace database
 * storage key.
 */
package fleet.ship.desktop

import fleet.common.fs.InitialSharedWorkspaceRootsInitializedEntity
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope

internal fun SharedChangeScope.initializeInitialSharedWorkspaceRoots(): InitialSharedWorkspaceRootsInitializedEntity {
    // A new entity is created only when singleOrNull returns null, so repeated calls reuse the
    // existing one.
    return InitialSharedWorkspaceRootsInitializedEntity.singleOrNull() ?: InitialSharedWorkspaceRootsInitializedEntity.new {
        it[Durable.storageKeyAttr] = workspaceDbStorageKey
    }
}
