/*
 * Calling it notifies value, cast to RememberObserver, via onRemembered, and catches and logs any
 * Throwable, a bad cast included.
 */
package fleet.ship.desktop

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberedNotifier2(val value: Any) : () -> Unit {
  override fun invoke() {
    try {
      (value as RememberObserver).onRemembered()
    } catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $value")
    }
  }
}
