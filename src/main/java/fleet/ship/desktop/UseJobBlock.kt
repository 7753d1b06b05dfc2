/*
 * Adapter passed to use that runs the wrapped body with the supplied scope as its receiver.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class UseJobBlock(
  private val body: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope, Job) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, job: Job) =
    scope.body()
}
