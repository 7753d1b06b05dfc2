/*
 * Runs the body with the kernel inside withRete, passing failFast and whether Fleet runs from
 * sources; the block's scope becomes the body's receiver.
 */
package fleet.ship.desktop

import fleet.kernel.Transactor
import fleet.kernel.rete.withRete
import fleet.preferences.FleetFromSourcesPaths
import kotlinx.coroutines.CoroutineScope

internal suspend fun withReteLambda(
  failFast: Boolean,
  body: suspend CoroutineScope.(Transactor) -> Unit,
  kernel: Transactor,
) {
  withRete(failFast, FleetFromSourcesPaths.isRunningFromSources()) {
    transactorLambda(body, kernel, this)
  }
}
