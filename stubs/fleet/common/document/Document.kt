// Stands in for the absent platform package fleet.common.document: the scratch document entity.
package fleet.common.document

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class ScratchDocumentEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<ScratchDocumentEntity>("ScratchDocument", ::ScratchDocumentEntity) {
    val titleAttr = required<String>("title")
  }
}

val ScratchDocumentEntity.title: String
  get() = this[ScratchDocumentEntity.titleAttr] ?: error("$this has no title")
