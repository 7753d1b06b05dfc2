// Stands in for the absent platform package fleet.common.settings: parsed settings files, kept in the
// kernel as one entity per file location.
package fleet.common.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.json.JsonElement

sealed interface ParsingResult {
  data class Success(val value: Map<String, JsonElement>) : ParsingResult
}

enum class SettingsFileLocation { Local, User }

class SettingsFileEntity(eid: EID) : Entity(eid) {
  val location: SettingsFileLocation by locationAttr
  val result: ParsingResult by resultAttr

  companion object : EntityType.Of<SettingsFileEntity>("SettingsFile", ::SettingsFileEntity) {
    val locationAttr = required<SettingsFileLocation>("location")
    val resultAttr = required<ParsingResult>("result")
  }
}

fun ChangeScope.updateSettingsForFileAddress(location: SettingsFileLocation, result: ParsingResult) {
  val entity = SettingsFileEntity.all().firstOrNull { it.location == location }
               ?: new(SettingsFileEntity) { it[SettingsFileEntity.locationAttr] = location }
  entity[SettingsFileEntity.resultAttr] = result
}
