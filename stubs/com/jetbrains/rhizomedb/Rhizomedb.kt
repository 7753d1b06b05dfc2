// Stands in for the absent platform package com.jetbrains.rhizomedb: a small in-memory entity store.
// A DB is an immutable snapshot (eid -> type and attribute values); a change works on a copy.
// Reads go through the DbContext bound to the current thread.
package com.jetbrains.rhizomedb

import fleet.kernel.Transactor
import kotlin.reflect.KProperty

typealias EID = Long

class DB internal constructor(
  internal val types: Map<EID, EntityType>,
  internal val values: Map<EID, Map<String, Any?>>,
) {
  companion object {
    internal val empty = DB(emptyMap(), emptyMap())
  }
}

class DbContext<out Q>(val impl: Q) {
  fun <T> ensureMutable(f: ChangeScope.() -> T): T =
    (impl as? ChangeScope ?: throw IllegalStateException("db context is read-only")).f()

  companion object {
    internal val bound = ThreadLocal<DbContext<*>?>()

    val threadBound: DbContext<*>
      get() = bound.get() ?: throw IllegalStateException("no db bound to this thread")

    internal fun <T> withBound(ctx: DbContext<*>, f: () -> T): T {
      val old = bound.get()
      bound.set(ctx)
      try {
        return f()
      }
      finally {
        bound.set(old)
      }
    }
  }
}

// the db the current thread reads: a change's working copy, a fixed snapshot, or a transactor's latest one
internal fun currentDb(): DB = when (val impl = DbContext.threadBound.impl) {
  is MutableDb -> impl.db
  is DB -> impl
  is Transactor -> impl.dbState.value
  else -> throw IllegalStateException("unknown db context $impl")
}

fun <T> DB.asOf(f: DbContext<DB>.() -> T): T {
  val ctx = DbContext(this)
  return DbContext.withBound(ctx) { ctx.f() }
}

abstract class Attribute<V>(val ident: String) {
  override fun toString(): String = ident
}

class RequiredAttribute<V>(ident: String) : Attribute<V>(ident) {
  operator fun getValue(thisRef: Entity, p: KProperty<*>): V =
    thisRef[this] ?: throw IllegalStateException("$thisRef has no value for $ident")
}

class OptionalAttribute<V>(ident: String) : Attribute<V>(ident) {
  operator fun getValue(thisRef: Entity, p: KProperty<*>): V? = thisRef[this]
}

abstract class Entity(val eid: EID) {
  operator fun <V> set(attr: Attribute<V>, value: V) {
    val tx = DbContext.bound.get()?.impl as? MutableDb ?: throw IllegalStateException("not in change")
    tx.write(eid, attr.ident, value)
  }

  @Suppress("UNCHECKED_CAST")
  operator fun <V> get(attr: Attribute<V>): V? = currentDb().values[eid]?.get(attr.ident) as V?

  override fun equals(other: Any?): Boolean = other is Entity && other.eid == eid
  override fun hashCode(): Int = eid.hashCode()
  override fun toString(): String = "${this::class.simpleName}($eid)"
}

fun Entity.exists(): Boolean = eid in currentDb().types

abstract class EntityType(val ident: String) {
  protected fun <V> required(name: String): RequiredAttribute<V> = RequiredAttribute("$ident/$name")
  protected fun <V> optional(name: String): OptionalAttribute<V> = OptionalAttribute("$ident/$name")

  override fun toString(): String = ident

  abstract class Of<E : Entity>(ident: String, val ctor: (EID) -> E) : EntityType(ident) {
    fun new(init: (E) -> Unit = {}): E {
      val tx = DbContext.bound.get()?.impl as? ChangeScope ?: throw IllegalStateException("not in change")
      return tx.new(this, init)
    }

    fun all(): Set<E> {
      val db = currentDb()
      return db.types.filterValues { it === this }.keys.mapTo(LinkedHashSet()) { ctor(it) }
    }

    fun single(): E = all().single()

    fun singleOrNull(): E? {
      val all = all()
      check(all.size <= 1) { "more than one $ident: $all" }
      return all.singleOrNull()
    }
  }
}

interface ChangeScope {
  val defaultPart: Int

  fun <E : Entity> new(type: EntityType.Of<E>, init: (E) -> Unit = {}): E
}

// the working copy of one change; published as the next snapshot when the change ends
internal class MutableDb(base: DB, override val defaultPart: Int) : ChangeScope {
  private val types = HashMap(base.types)
  private val values = HashMap(base.values)
  val db = DB(types, values)

  fun write(eid: EID, ident: String, value: Any?) {
    check(eid in types) { "entity $eid does not exist" }
    values[eid] = (values[eid] ?: emptyMap()) + (ident to value)
  }

  override fun <E : Entity> new(type: EntityType.Of<E>, init: (E) -> Unit): E {
    val eid = com.jetbrains.rhizomedb.impl.EidGen.freshEID(defaultPart)
    types[eid] = type
    val e = type.ctor(eid)
    init(e)
    return e
  }
}
