/*
 * Runs the given activity with the scope as receiver, then schedules startup activity release once
 * it returns.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope

suspend fun launchStartupBarrierActivity(
    scope: CoroutineScope,
    performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit
) {
    with(scope) { performUntilStartupBarrierIsReleasedActivity() }
    scheduleStartupActivityRelease()
}
