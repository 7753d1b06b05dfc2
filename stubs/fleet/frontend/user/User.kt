// Stands in for the absent platform package fleet.frontend.user: user entities (the current user and the host
// user), the user name from the captured local settings, and an RPC interceptor that passes calls through.
package fleet.frontend.user

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.UserId
import fleet.kernel.change
import fleet.rpc.client.ClientId
import fleet.rpc.core.RpcInterceptor
import fleet.ship.capturedLocalSettings
import fleet.util.UID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class UserEntity(eid: EID) : Entity(eid) {
  val userId: UserId by userIdAttr
  val name: String by nameAttr

  companion object : EntityType.Of<UserEntity>("User", ::UserEntity) {
    val userIdAttr = required<UserId>("userId")
    val clientIdAttr = required<ClientId>("clientId")
    val nameAttr = required<String>("name")
  }
}

class CurrentUserEntity(eid: EID) : Entity(eid) {
  val user: UserEntity? by userAttr

  companion object : EntityType.Of<CurrentUserEntity>("CurrentUser", ::CurrentUserEntity) {
    val userAttr = optional<UserEntity>("user")
    val probeAttr = optional<Int>("probe")
  }
}

class HostUserEntity(eid: EID) : Entity(eid) {
  val user: UserEntity by userAttr

  companion object : EntityType.Of<HostUserEntity>("HostUser", ::HostUserEntity) {
    val userAttr = required<UserEntity>("user")
  }
}

object UserInjectorRpcInterceptor : RpcInterceptor

// Runs inside a change. The store allocates entity ids itself, so the given eid only reserves one.
fun createUserEntity(userId: UserId, clientId: ClientId, eid: EID, name: String): UserEntity = UserEntity.new {
  it[UserEntity.userIdAttr] = userId
  it[UserEntity.clientIdAttr] = clientId
  it[UserEntity.nameAttr] = name
}

fun currentUserIsHost(): Boolean {
  val user = CurrentUserEntity.all().firstNotNullOfOrNull { it.user } ?: return false
  return HostUserEntity.all().any { it.user == user }
}

fun initHostUser(change: ChangeScope) {
  val user = CurrentUserEntity.all().firstNotNullOfOrNull { it.user }
             ?: createUserEntity(UserId(UID.random()), ClientId(UID.random()), 0, System.getProperty("user.name"))
  change.new(HostUserEntity) { it[HostUserEntity.userAttr] = user }
}

suspend fun updateUserEntityFromSettings(userId: UserId) {
  val name = userNameFromSettingsOrDefault()
  change {
    UserEntity.all().filter { it.userId == userId }.forEach { it[UserEntity.nameAttr] = name }
  }
}

suspend fun userNameFromSettingsOrDefault(): String =
  capturedLocalSettings()?.map?.get("user.name")
    ?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() as? JsonPrimitive }
    ?.takeIf { it.isString }?.content
  ?: System.getProperty("user.name")
