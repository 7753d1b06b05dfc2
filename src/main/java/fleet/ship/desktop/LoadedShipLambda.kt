/*
 * Loads the ship inside a kernel change, then runs the body with withCoroutineScope as receiver,
 * so the body starts only after change returns.
 */
package fleet.ship.desktop

import fleet.dock.api.ShipBundle
import fleet.kernel.change
import fleet.kernel.shouldFailFast
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal suspend fun loadedShipLambda(
  body: suspend CoroutineScope.() -> Unit,
  shipBundle: ShipBundle,
  parsedLocalSettings: Map<String, JsonElement>?,
  withCoroutineScope: CoroutineScope,
  scope: CoroutineScope,
) {
  // The flag is read from withCoroutineScope's context before the change and passed through to
  // loadShip.
  val failFast = withCoroutineScope.coroutineContext.shouldFailFast
  change {
    loadedShipChangeLambda(change = this,
                           shipBundle = shipBundle,
                           scope = scope,
                           withCoroutineScope = withCoroutineScope,
                           failFast = failFast,
                           parsedLocalSettings = parsedLocalSettings)
  }
  return body(withCoroutineScope)
}
