/*
 * Runs the block under withAirLayoutRecovery, adding nothing beyond that delegation.
 */
package fleet.ship.desktop.air

import fleet.frontend.layout.recovery.withAirLayoutRecovery
import kotlinx.coroutines.CoroutineScope

suspend fun recoverAirLayout(block: suspend CoroutineScope.() -> Unit) {
  withAirLayoutRecovery(block)
}
