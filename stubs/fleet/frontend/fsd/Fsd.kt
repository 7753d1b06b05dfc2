// Stands in for the absent platform package fleet.frontend.fsd: marks that the local settings are watched.
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class LocalSettingsWatchEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<LocalSettingsWatchEntity>("LocalSettingsWatch", ::LocalSettingsWatchEntity)
}

fun ChangeScope.watchLocalSettings() {
  if (LocalSettingsWatchEntity.all().isEmpty()) new(LocalSettingsWatchEntity)
}
