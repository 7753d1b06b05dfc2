// Stands in for the absent platform package fleet.kernel.rete: queries over the context
// transactor's store, re-evaluated on every change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DbContext
import fleet.kernel.FailFast
import fleet.kernel.contextTransactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

suspend fun <T> withRete(failFast: Boolean, isRunningFromSources: Boolean, body: suspend CoroutineScope.() -> T): T =
  withContext(FailFast(failFast), body)

class Query<out T>(val f: () -> T)

fun <T> query(f: () -> T): Query<T> = Query(f)

interface Match<out T> {
  val value: T
}

private class MatchOf<out T>(override val value: T) : Match<T>

fun <T> matchesFlow(query: Query<T>): Flow<Match<T>> = flow {
  emitAll(contextTransactor().dbState
            .map { db -> DbContext.withBound(DbContext(db)) { query.f() } }
            .distinctUntilChanged()
            .map { MatchOf(it) })
}
