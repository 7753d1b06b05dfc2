/*
 * Runs body with the ship in a new coroutine scope that waits for all its children.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun runShipBody(body: suspend CoroutineScope.(Ship) -> Unit, ship: Ship) {
  coroutineScope {
    body(this, ship)
  }
}
