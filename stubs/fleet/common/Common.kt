// Stands in for the absent platform package fleet.common: the workspace entities a workspace server
// publishes (workspace, publishing data with its direct access address and authorizers), the usage
// statistics API entities, kernel meta keys of the RPC client, and the frontend's durable local storage.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.OptionalAttribute
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.Durable
import fleet.kernel.StorageKey
import fleet.kernel.TransactorMeta
import fleet.kernel.change
import fleet.kernel.getLastKnownDb
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.transactor
import fleet.kernel.waitForNotNull
import fleet.reporting.fus.api.FusApi
import fleet.rpc.client.FleetClient
import fleet.rpc.core.DebugConnectionState
import fleet.rpc.core.RpcInterceptor
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
sealed interface AuthorizerSpec {
  @Serializable
  data object WaitingList : AuthorizerSpec
}

/** Passes every request through unchanged. */
object ClientCausalityRequestInterceptor : RpcInterceptor

object DebugDisconnectState : TransactorMeta.Key<MutableStateFlow<DebugConnectionState>>

object FleetClientKernelKey : TransactorMeta.Key<FleetClient>

enum class SmartModeInitiationReason { StartupOption }

data class DirectAccessAddress(val ip: String, val port: Int, val secret: String)

class WorkspaceEntity(eid: EID) : Entity(eid) {
  val name: String? by nameAttr
  val workspaceHostId: HostId by workspaceHostIdAttr

  fun startSmartMode(change: ChangeScope, reason: SmartModeInitiationReason) {
    this[smartModeAttr] = reason
  }

  companion object : EntityType.Of<WorkspaceEntity>("Workspace", ::WorkspaceEntity) {
    val nameAttr = optional<String>("name")
    val workspaceIdAttr = required<WorkspaceId>("workspaceId")
    val workspaceHostIdAttr = required<HostId>("workspaceHostId")
    val smartModeAttr = optional<SmartModeInitiationReason>("smartMode")
  }
}

class WorkspacePublishingDataEntity(eid: EID) : Entity(eid) {
  val workspace: WorkspaceEntity by workspaceAttr
  val directAccess: DirectAccessAddress? by directAccessAttr
  val authorizers: List<AuthorizerSpec> by authorizersAttr

  companion object : EntityType.Of<WorkspacePublishingDataEntity>("WorkspacePublishingData", ::WorkspacePublishingDataEntity) {
    val workspaceAttr = required<WorkspaceEntity>("workspace")
    val directAccessAttr = optional<DirectAccessAddress>("directAccess")
    val authorizersAttr = required<List<AuthorizerSpec>>("authorizers")
  }
}

val WorkspaceEntity.workspaceId: WorkspaceId
  get() = this[WorkspaceEntity.workspaceIdAttr] ?: error("$this has no workspace id")

/** The direct access address published for this workspace, if any. */
val WorkspaceEntity.directAccessAddress: DirectAccessAddress?
  get() = WorkspacePublishingDataEntity.all().firstOrNull { it.workspace == this }?.directAccess

/** The workspace of the current db; null when there is none (or more than one). */
fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.all().singleOrNull()

/** Suspends until a workspace server has published its data in the context kernel. */
suspend fun waitForWorkspacePublishingData(): WorkspacePublishingDataEntity =
  waitForNotNull { WorkspacePublishingDataEntity.all().maxByOrNull { it.eid } }

val commonInstructionSet: InstructionSet = InstructionSet()

val workspaceDbStorageKey: StorageKey = StorageKey("workspace")

class FusApiEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<FusApiEntity>("FusApi", ::FusApiEntity) {
    val kindAttr = required<FusApiKind>("kind")
    val workspaceUidAttr = required<UID>("workspaceUid")
    val apiAttr = required<FusApi>("api")
  }
}

fun createFusApiEntity(change: ChangeScope, fusApi: FusApi, kind: FusApiKind, workspaceUid: UID) {
  change.new(FusApiEntity) {
    it[FusApiEntity.kindAttr] = kind
    it[FusApiEntity.workspaceUidAttr] = workspaceUid
    it[FusApiEntity.apiAttr] = fusApi
  }
}

/**
 * Loads the durable entities tagged [storageKey] from `localStorage[name]` into the context kernel,
 * runs body, and writes them back on exit (also on failure). An entity is stored as its companion's
 * class name and its attributes whose values are strings, numbers or booleans.
 */
suspend fun <T> withLocalDbStorage(
  name: String,
  storageKey: StorageKey,
  localStorage: LocalStorage,
  body: suspend CoroutineScope.() -> T,
): T {
  val saved = localStorage[name]
  if (saved != null) {
    change { restoreDurable(Json.parseToJsonElement(saved).jsonArray, storageKey) }
  }
  try {
    return coroutineScope(body)
  }
  finally {
    withContext(NonCancellable) {
      localStorage[name] = saveDurable(getLastKnownDb(transactor()), storageKey).toString()
    }
  }
}

private fun saveDurable(db: DB, storageKey: StorageKey): JsonArray =
  JsonArray(db.types.filterKeys { db.values[it]?.get(Durable.storageKeyAttr.ident) == storageKey }.map { (eid, type) ->
    val attrs = db.values[eid].orEmpty().mapNotNull { (ident, v) ->
      when (v) {
        is String -> ident to JsonPrimitive("s:$v")
        is Int -> ident to JsonPrimitive("i:$v")
        is Long -> ident to JsonPrimitive("l:$v")
        is Boolean -> ident to JsonPrimitive("b:$v")
        else -> null
      }
    }.toMap()
    JsonObject(mapOf("type" to JsonPrimitive(type::class.java.name), "attrs" to JsonObject(attrs)))
  })

private fun ChangeScope.restoreDurable(saved: JsonArray, storageKey: StorageKey) {
  for (entry in saved) {
    @Suppress("UNCHECKED_CAST")
    val type = runCatching { Class.forName(entry.jsonObject["type"]!!.jsonPrimitive.content).kotlin.objectInstance }
      .getOrNull() as? EntityType.Of<Entity> ?: continue
    // a durable entity of that type made before the storage opened takes the stored values
    val restore: (Entity) -> Unit = { e ->
      e[Durable.storageKeyAttr] = storageKey
      for ((ident, v) in entry.jsonObject["attrs"]!!.jsonObject) {
        val text = v.jsonPrimitive.content
        val value: Any = when (text[0]) {
          'i' -> text.substring(2).toInt()
          'l' -> text.substring(2).toLong()
          'b' -> text.substring(2).toBoolean()
          else -> text.substring(2)
        }
        e[OptionalAttribute<Any>(ident)] = value
      }
    }
    type.all().singleOrNull { it[Durable.storageKeyAttr] == storageKey }?.let(restore) ?: new(type, restore)
  }
}
