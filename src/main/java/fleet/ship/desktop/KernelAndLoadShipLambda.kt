/*
 * Runs the body with scope as its receiver and the kernel Transactor as its argument.
 */
package fleet.ship.desktop

import fleet.kernel.Transactor
import kotlinx.coroutines.CoroutineScope

internal suspend fun kernelAndLoadShipLambda(
  body: suspend CoroutineScope.(Transactor) -> Unit,
  kernel: Transactor,
  scope: CoroutineScope,
) {
  body(scope, kernel)
}
