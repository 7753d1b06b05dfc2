package fleet.ship.desktop

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Provides the types of LocalWorkspaceInitializedEntity, which the ProdListened launch writes as a
 * singleton, and of FrontendExistEntity.
 */
public object LocalWorkspaceShipLauncherEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType> {
    return listOf(LocalWorkspaceInitializedEntity, FrontendExistEntity)
  }
}
