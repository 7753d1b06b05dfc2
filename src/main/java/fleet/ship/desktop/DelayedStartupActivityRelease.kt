/*
 * Waits two seconds, then schedules release of the startup activity.
 */
package fleet.ship.desktop

import kotlinx.coroutines.delay

suspend fun delayedStartupActivityRelease() {
    delay(2_000)
    scheduleStartupActivityRelease()
}
