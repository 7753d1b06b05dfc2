/*
 * Unwraps a deferred local workspace for callers that need the workspace itself.
 */
package fleet.ship.desktop

import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.Deferred

internal suspend fun localWorkspaceTransport(localWorkspaceDeferred: Deferred<LocalWorkspace>): LocalWorkspace {
  // Suspends until the workspace is ready, and rethrows if the deferred failed.
  return localWorkspaceDeferred.await()
}
