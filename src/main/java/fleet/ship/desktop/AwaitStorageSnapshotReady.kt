/*
 * Suspends through waitForNotNull until singleOrNull yields a storage-snapshot-ready entity, then
 * returns that entity.
 */
package fleet.ship.desktop

import fleet.kernel.waitForNotNull
import fleet.workspace.WorkspaceStorageSnapshotReadyEntity

internal suspend fun awaitStorageSnapshotReady(): WorkspaceStorageSnapshotReadyEntity = waitForNotNull {
  WorkspaceStorageSnapshotReadyEntity.singleOrNull()
}
