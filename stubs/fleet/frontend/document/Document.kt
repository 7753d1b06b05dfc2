// Stands in for the absent platform package fleet.frontend.document: the holder of the frontend's document API, an
// in-memory one whose autosave writes the dirty documents to their files.
package fleet.frontend.document

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.writeText

interface FrontendDocumentApi {
  suspend fun autoSaveAll()
}

class InMemoryDocumentApi : FrontendDocumentApi {
  val dirtyDocuments = ConcurrentHashMap<Path, String>()

  override suspend fun autoSaveAll() {
    dirtyDocuments.keys.toList().forEach { path -> dirtyDocuments.remove(path)?.let { path.writeText(it) } }
  }
}

class FrontendDocumentApiHolder(eid: EID) : Entity(eid) {
  val api: FrontendDocumentApi by apiAttr

  companion object : EntityType.Of<FrontendDocumentApiHolder>("FrontendDocumentApiHolder", ::FrontendDocumentApiHolder) {
    val apiAttr = required<FrontendDocumentApi>("api")
  }
}

fun localDocumentApiExt(change: ChangeScope) {
  if (FrontendDocumentApiHolder.all().isEmpty()) {
    change.new(FrontendDocumentApiHolder) { it[FrontendDocumentApiHolder.apiAttr] = InMemoryDocumentApi() }
  }
}
