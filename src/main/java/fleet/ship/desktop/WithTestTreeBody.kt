/*
 * Passes the receiver scope and the shared mutable test tree flow straight to the body, adding no
 * setup of its own.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestTree

private suspend fun CoroutineScope.withTestTreeBody(
  body: suspend (scope: CoroutineScope, testTreeStateFlow: MutableStateFlow<TestTree?>) -> Unit,
  testTreeStateFlow: MutableStateFlow<TestTree?>,
) {
  body(this, testTreeStateFlow)
}
