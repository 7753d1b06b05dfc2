/*
 * Adapts a body that runs on a scope receiver into a two-argument block. The job argument is
 * ignored.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class UseScopeBlock<T>(private val body: suspend CoroutineScope.() -> T) : (suspend (CoroutineScope, Job) -> T) {
  override suspend fun invoke(coroutineScope: CoroutineScope, job: Job): T {
    return body(coroutineScope)
  }

}
