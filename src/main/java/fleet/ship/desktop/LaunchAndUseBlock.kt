/*
 * Launches user entity initialization as its own job in the given scope, then passes that job to
 * use, whose block runs the caller's body on the scope.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchAndUseBlock(
  private val userId: UserId,
  private val body: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope): Unit =
    scope.launch(block = InitUserEntityBlock(userId)).use(
      UseJobBlock(body),
    )
}
