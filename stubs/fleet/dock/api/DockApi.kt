// Stands in for the absent platform package fleet.dock.api: what the dock (the host) puts in a ship's
// coroutine context (identity, paths, local storage, recent ships, theme choice, ship scope, exit),
// typed dock context keys, and the ship value types. The harness builds the context elements.
package fleet.dock.api

import fleet.modules.api.FleetModuleLayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

open class DockContextKey<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>> {
  override fun toString(): String = name
}

class DockContextElement<T>(val dockKey: DockContextKey<T>, val value: T) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = dockKey
}

/** The first quit completes [exitCode] and cancels the dock job it was built with; the process is not exited. */
class DockExit(private val dockJob: Job? = null) : AbstractCoroutineContextElement(DockExit) {
  private val exit = CompletableDeferred<Int>()
  val exitCode: Deferred<Int> get() = exit

  fun quit(code: Int) {
    if (exit.complete(code)) dockJob?.cancel(CancellationException("dock quit with exit code $code"))
  }

  companion object Key : CoroutineContext.Key<DockExit> {
    suspend fun fromContext(): DockExit = currentCoroutineContext()[Key] ?: error("DockExit missing")
  }
}

data class DockIdentity(val userId: String, val hostId: String) : AbstractCoroutineContextElement(DockIdentity) {
  companion object Key : CoroutineContext.Key<DockIdentity> {
    suspend fun fromContext(): DockIdentity = currentCoroutineContext()[Key] ?: error("DockIdentity missing")
  }
}

class DockPathKey<T>(val name: String) {
  override fun toString(): String = name
}

class DockPaths(private val entries: Map<DockPathKey<*>, Any>) : AbstractCoroutineContextElement(DockPaths) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getPath(key: DockPathKey<T>): T? = entries[key] as T?

  companion object Key : CoroutineContext.Key<DockPaths> {
    suspend fun fromContext(): DockPaths = currentCoroutineContext()[Key] ?: error("DockPaths missing")
  }
}

/** A string key/value store; a prefixed view stores its keys as "prefix/key" in the same map. */
class LocalStorage(
  private val store: MutableMap<String, String> = ConcurrentHashMap(),
  private val prefix: String = "",
) : AbstractCoroutineContextElement(LocalStorage) {
  val global: LocalStorage get() = if (prefix.isEmpty()) this else LocalStorage(store)

  operator fun get(key: String): String? = store[prefix + key]

  operator fun set(key: String, value: String) {
    store[prefix + key] = value
  }

  companion object Key : CoroutineContext.Key<LocalStorage> {
    suspend fun fromContext(): LocalStorage = currentCoroutineContext()[Key] ?: error("LocalStorage missing")

    suspend fun <T> withPrefix(prefix: String, body: suspend CoroutineScope.() -> T): T {
      val parent = fromContext()
      return withContext(LocalStorage(parent.store, "${parent.prefix}$prefix/"), body)
    }
  }
}

data class RecentShip(val shipId: ShipId, val shipState: ShipState?)

/** The last known state of each ship; the harness updates it. */
class RecentShips(val state: MutableStateFlow<Map<ShipId, RecentShip>> = MutableStateFlow(emptyMap())) :
  AbstractCoroutineContextElement(RecentShips) {
  companion object Key : CoroutineContext.Key<RecentShips> {
    suspend fun fromContext(): RecentShips = currentCoroutineContext()[Key] ?: error("RecentShips missing")
  }
}

/** The chosen theme id; null means the default theme. */
class SelectedThemeState(val themeId: MutableStateFlow<String?> = MutableStateFlow(null)) :
  AbstractCoroutineContextElement(SelectedThemeState) {
  companion object Key : CoroutineContext.Key<SelectedThemeState> {
    suspend fun fromContext(): SelectedThemeState = currentCoroutineContext()[Key] ?: error("SelectedThemeState missing")
  }
}

interface Ship {
  fun perform(command: String, params: Map<String, Any>): Deferred<Any?>
  val state: StateFlow<ShipState>
  val meta: Map<String, Any?>
}

class ShipBundle(val moduleLayer: FleetModuleLayer, val shipBundleDescriptor: ShipDescriptor)

@Serializable
data class ShipDescriptor(val id: String, val version: String = "", val expiresAtEpochMillis: Long? = null)

data class ShipId(val id: String)

/** Records each restart request and hands it to the dock's restart callback. */
class ShipScope(private val onRestart: suspend (ShipId, ShipDescriptor?) -> Unit = { _, _ -> }) :
  AbstractCoroutineContextElement(ShipScope) {
  val restartRequests: MutableList<Pair<ShipId, ShipDescriptor?>> = CopyOnWriteArrayList()

  suspend fun restartShip(shipId: ShipId, descriptor: ShipDescriptor?) {
    restartRequests.add(shipId to descriptor)
    onRestart(shipId, descriptor)
  }

  companion object Key : CoroutineContext.Key<ShipScope> {
    suspend fun fromContext(): ShipScope = currentCoroutineContext()[Key] ?: error("ShipScope missing")
  }
}

data class ShipState(val values: Map<String, String>)

data class ShipType(val id: String)
