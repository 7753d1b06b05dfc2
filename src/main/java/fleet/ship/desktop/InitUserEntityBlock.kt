/*
 * Runs as a coroutine body that updates the user entity from settings for one fixed user id.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.frontend.user.updateUserEntityFromSettings
import kotlinx.coroutines.CoroutineScope

internal class InitUserEntityBlock(
  private val userId: UserId,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) =
    updateUserEntityFromSettings(userId)
}
