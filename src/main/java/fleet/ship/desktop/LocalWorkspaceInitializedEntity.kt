/*
 * Declares an entity type with no attributes, so the only thing an instance records is that it
 * exists.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/**
 * Singleton marker: once it exists, the local workspace's requested files have been opened, so
 * initializeOpenLocalWorkspace does not open them again.
 */
class LocalWorkspaceInitializedEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<LocalWorkspaceInitializedEntity>("LocalWorkspaceInitialized", ::LocalWorkspaceInitializedEntity)
}
