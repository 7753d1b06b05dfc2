/*
 * Wraps default theme registration as a suspend block; the given coroutine scope is not used.
 */
package fleet.ship.desktop

import fleet.frontend.theme.registerDefaultTheme
import kotlinx.coroutines.CoroutineScope

private class RegisterDefaultThemeBlock : (suspend (CoroutineScope) -> Unit) {
  override suspend fun invoke(scope: CoroutineScope) {
    return registerDefaultTheme()
  }

}
