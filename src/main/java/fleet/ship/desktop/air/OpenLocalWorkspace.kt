/*
 * Delegates opening a local workspace from the given parameters to initializeOpenLocalWorkspace,
 * without extra steps.
 */
package fleet.ship.desktop.air

import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.desktop.initializeOpenLocalWorkspace
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.openLocalWorkspace(shipParams: LocalWorkspaceParams) {
  initializeOpenLocalWorkspace(shipParams)
}
