/*
 * When invoked, casts value to RememberObserver and calls onRemembered; any Throwable, including a
 * failed cast, is logged instead of rethrown.
 */
package fleet.ship.desktop

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberedNotifier1(val value: Any) : () -> Unit {
  override fun invoke() {
    try {
      (value as RememberObserver).onRemembered()
    } catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $value")
    }
  }
}
