package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.UserId
import fleet.common.commonInstructionSet
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.workspace.openOrCreateFilesFromRequest
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.shouldFailFast
import fleet.kernel.withTransactorView
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.ship.withCapturedLocalSettings
import fleet.util.UID
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Opens or creates the files requested for the local workspace, unless the workspace is already initialized.
 */
internal suspend fun initializeOpenLocalWorkspace(localWorkspaceParams: LocalWorkspaceParams) {
  // The local entity short-circuits the check. Otherwise the result of alreadyInitializedChange
  // decides, and files are opened only when it yields false, so initialization runs at most once
  // per workspace.
  val shouldOpen = LocalWorkspaceInitializedEntity.singleOrNull()?.let { false }
                   ?: !spannedScope("await LocalWorkspaceInitializedEntity") {
                     change { alreadyInitializedChange() }.await()
                   }
  if (shouldOpen) {
    openOrCreateFilesFromRequest(localWorkspaceParams)
    // Runs after the requested files are opened, inside a shared change.
    change { shared { initializeInitialSharedWorkspaceRoots() } }
  }
}

internal suspend fun withLocalFrontendKernel(
  shortCircuit: Boolean,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.() -> Unit,
) {
  spannedScope("withFrontendKernelMaybeShortCircuit") {
    val userId = UserId(UID.fromString(DockIdentity.fromContext().userId))
    // When false, the frontend talks to the workspace over an HTTP transport. When true, it runs
    // in-process on a transactor view.
    if (shortCircuit.not()) {
      LocalWorkspaceShipLauncher.logger.info("📡📡📡 Remote frontend 📡📡📡")
      val clientId = ClientId(UID.random())
      
      // The workspace is awaited inside async, so the transport is created without blocking on the
      // workspace being ready.
      val serverTransport = workspaceServerHttpTransport(
        clientId = clientId,
        server = async {
          localWorkspaceDeferred.await()
        }
      )
      
      withRemoteClientAndKernel(
        shipBundle = shipBundle,
        clientTransport = serverTransport,
        userId = userId,
        clientId = clientId,
        extraInstructions = commonInstructionSet,
        shipBody = body
      )
    }
    else {
      LocalWorkspaceShipLauncher.logger.info("🪗🪗🪗 Short circuited frontend 🪗🪗🪗")
      withFrontendKernelView(shipBundle, userId, body)
    }
  }
}

// Runs the body with a frontend kernel on top of a transactor view instead of a remote transport
private suspend fun withFrontendKernelView(
  shipBundle: ShipBundle,
  userId: UserId,
  body: suspend CoroutineScope.() -> Unit,
) {
  val dockPaths = DockPaths.fromContext()
  withCapturedLocalSettings(dockPaths) { _ -> 
    change { frontendExists() }    // Creates or refreshes the FrontendExistEntity
    // Read from the caller's context before entering the transactor view, then passed to both
    // change effects.
    val failFast = coroutineContext.shouldFailFast
    withTransactorView(4, 3) {
      frontendKernelContext(
        shipBundle = shipBundle,
        userId = userId,
        clientId = null,
        rhizomedb = RhizomedbRef(db.entityDbStorage),
        db = RhizomedbRef(db.entityDb),
        extraInstructions = commonInstructionSet + dbStorageInstructionSet,
        foreignTxLogEntityDbStorage = transactor.tx().db.entityDbStorage,
        foreignChangesEffect = foreignChangesEffect(PersistentShipKey(shipBundle.meta.files.ship, failFast)),
        db0ChangesToSilentEffect = db0ChangesToSilentEffect(failFast)
      ) {
        body()
      }
    }
  }
}

/**
 * Keeps a single FrontendExistEntity. The first call sets the creation and last-loaded times to
 * the same instant. Later calls only move the last-loaded time, so the creation time is preserved.
 */
fun ChangeScope.frontendExists() {
  span("frontendExists") {
    val now = System.currentTimeMillis()
    val entity = FrontendExistEntity.singleOrNull()
    if (entity == null) {
      FrontendExistEntity.new {
        it[FrontendExistEntity.creationTimeAttr] = now
        it[FrontendExistEntity.lastLoadedTimeAttr] = now
        it[Durable.storageKeyAttr] = frontendDbStorageKey
      }
    }
    else {
      entity[FrontendExistEntity.lastLoadedTimeAttr] = now
    }
  }
}

private fun workspaceServerHttpTransport(clientId: ClientId, server: Deferred<LocalWorkspace>): FleetTransportFactory =
  WorkspaceServerHttpTransport(server, clientId)
