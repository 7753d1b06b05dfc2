/*
 * Exposes withFleetLayoutRecovery as an object of function type, so it can be passed around as a
 * value.
 */
package fleet.ship.desktop

import fleet.frontend.layout.recovery.withFleetLayoutRecovery
import kotlinx.coroutines.CoroutineScope

private object WithFleetLayoutRecoveryRef : (suspend (suspend CoroutineScope.() -> Unit) -> Unit) {
  override suspend operator fun invoke(block: suspend CoroutineScope.() -> Unit): Unit = withFleetLayoutRecovery(block)
}
