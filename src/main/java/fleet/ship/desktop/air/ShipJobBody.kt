/*
 * Runs the caller's body with the given scope as receiver and the ship as its argument.
 */
package fleet.ship.desktop.air

import fleet.dock.api.Ship
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun runShipJobBody(
    body: suspend CoroutineScope.(Ship) -> Unit,
    ship: Ship,
    scope: CoroutineScope,
    job: Job,
) {
    scope.body(ship)
}
