// Stands in for the absent platform package fleet.kernel: the transactor that owns an in-memory
// entity store (a StateFlow of immutable DB snapshots), change {} transactions, waits that
// re-evaluate on every change, transactor views that share a store, and saga scopes.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.MutableDb
import com.jetbrains.rhizomedb.OptionalAttribute
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface TransactorMiddleware {
  object Identity : TransactorMiddleware
}

class TransactorMeta {
  interface Key<V>

  private val map = ConcurrentHashMap<Key<*>, Any>()
  private object Null

  operator fun <V> set(key: Key<V>, value: V) {
    map[key] = value ?: Null
  }

  @Suppress("UNCHECKED_CAST")
  operator fun <V> get(key: Key<V>): V? = map[key]?.takeIf { it !== Null } as V?
}

// While a coroutine holding it runs, the thread reads this transactor's latest DB.
class Transactor internal constructor(
  val middleware: TransactorMiddleware,
  val defaultPart: Int,
  internal val dbState: MutableStateFlow<DB>,
  internal val mutex: Mutex,
) : ThreadContextElement<DbContext<*>?> {
  constructor(middleware: TransactorMiddleware = TransactorMiddleware.Identity, defaultPart: Int = 1) :
    this(middleware, defaultPart, MutableStateFlow(DB.empty), Mutex())

  companion object Key : CoroutineContext.Key<Transactor>

  override val key: CoroutineContext.Key<*> get() = Key

  val meta = TransactorMeta()

  override fun updateThreadContext(context: CoroutineContext): DbContext<*>? {
    val old = DbContext.bound.get()
    DbContext.bound.set(DbContext(this))
    return old
  }

  override fun restoreThreadContext(context: CoroutineContext, oldState: DbContext<*>?) {
    DbContext.bound.set(oldState)
  }

  internal suspend fun <T> change(block: ChangeScope.() -> T): T = mutex.withLock {
    val tx = MutableDb(dbState.value, defaultPart)
    val result = DbContext.withBound(DbContext(tx)) { tx.block() }
    dbState.value = tx.db
    result
  }
}

internal suspend fun contextTransactor(): Transactor =
  currentCoroutineContext()[Transactor] ?: throw IllegalStateException("no Transactor in the coroutine context")

suspend fun transactor(): Transactor = contextTransactor()

suspend fun <T> change(block: ChangeScope.() -> T): T = contextTransactor().change(block)

suspend fun <T> hackyNonBlockingChange(block: ChangeScope.() -> T): T = change(block)

fun getLastKnownDb(transactor: Transactor): DB = transactor.dbState.value

fun KernelContextElement(transactor: Transactor): CoroutineContext.Element = transactor

internal class FailFast(val value: Boolean) : AbstractCoroutineContextElement(FailFast) {
  companion object Key : CoroutineContext.Key<FailFast>
}

val CoroutineContext.shouldFailFast: Boolean
  get() = this[FailFast]?.value ?: false

class StartupBarrier(val job: Job) : AbstractCoroutineContextElement(StartupBarrier) {
  companion object Key : CoroutineContext.Key<StartupBarrier>
}

data class StorageKey(val name: String)

object Durable {
  val storageKeyAttr = OptionalAttribute<StorageKey>("Durable/storageKey")
}

interface SharedChangeScope : ChangeScope

private class SharedScope(base: ChangeScope) : SharedChangeScope, ChangeScope by base

fun <T> ChangeScope.shared(block: SharedChangeScope.() -> T): T = SharedScope(this).block()

class ReplayingValue<out T>(private val value: T) {
  suspend fun await(): T = value
}

fun <T> ChangeScope.sharedRead(block: SharedChangeScope.() -> T): ReplayingValue<T> = ReplayingValue(shared(block))

// The body gets a supervisor scope for sagas, cancelled when the body returns.
suspend fun <T> sagaScope(body: suspend CoroutineScope.(sagaScope: CoroutineScope) -> T): T = withSupervisor(body)

fun <T> CoroutineScope.saga(block: suspend CoroutineScope.() -> T): Deferred<T> = async(block = block)

suspend fun waitFor(condition: () -> Boolean) {
  contextTransactor().dbState.first { db -> DbContext.withBound(DbContext(db)) { condition() } }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T =
  contextTransactor().dbState.map { db -> DbContext.withBound(DbContext(db)) { f() } }.filterNotNull().first()

interface TransactorViewScope : CoroutineScope {
  val transactor: Transactor
}

// The view shares the context transactor's store, so both see the same entities.
suspend fun <T> withTransactorView(p1: Int, p2: Int, body: suspend TransactorViewScope.() -> T): T {
  val base = contextTransactor()
  val view = Transactor(base.middleware, p1, base.dbState, base.mutex)
  return withContext(view) {
    val scope = this
    body(object : TransactorViewScope, CoroutineScope by scope {
      override val transactor: Transactor get() = view
    })
  }
}
