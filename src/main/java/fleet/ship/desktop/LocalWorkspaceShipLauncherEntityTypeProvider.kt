package fleet.ship.desktop

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Provides the type of LocalWorkspaceInitializedEntity, which the ProdListened launch writes as a
 * singleton.
 */
public object LocalWorkspaceShipLauncherEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType> {
    return listOf(LocalWorkspaceInitializedEntity)
  }
}
