/*
 * Exposes the matched running ship states as a StateFlow and hands it to a body.
 */
package fleet.ship.desktop

import fleet.dock.api.ShipState
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

internal suspend fun CoroutineScope.runningStateBody(
  scope: CoroutineScope,
  body: suspend (scope: CoroutineScope, stateFlow: StateFlow<ShipState>) -> Unit,
  persistShip: Boolean,
) {

  // stateIn suspends until the first match arrives, and the sharing runs in scope, not in the
  // receiver scope that body gets.
  val stateFlow = RunningStateMapFlow(
    upstream = matchesFlow(query(RunningStateQuery(persistShip))),
  ).stateIn(scope)
  body(this, stateFlow)
}
