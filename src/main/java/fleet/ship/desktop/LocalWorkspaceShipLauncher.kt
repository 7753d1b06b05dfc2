/*
 * Launches the local-workspace frontend ship and sets up its frontend kernel. withShip parses the
 * transient parameters into a command, quits the dock on a help request, and otherwise runs
 * localWorkspaceShipLauncherWithShip inside a context that adds the start reason, an extended
 * coroutine name and a fresh StartupBarrier. withLocalFrontendKernel chooses between two kernels:
 * a remote one reached over an HTTP transport to the awaited LocalWorkspace, or a short-circuited
 * one built on a local transactor view. The remaining functions write database state: they open
 * the requested files once per workspace and keep a single FrontendExistEntity with creation and
 * last-loaded times.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.UserId
import fleet.bundles.CoordinatesResolution
import fleet.common.commonInstructionSet
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.startReason
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.workspace.openOrCreateFilesFromRequest
import fleet.kernel.Durable
import fleet.kernel.StartupBarrier
import fleet.kernel.change
import fleet.kernel.shared
import fleet.kernel.shouldFailFast
import fleet.kernel.withTransactorView
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.ship.withCapturedLocalSettings
import fleet.util.UID
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.LocalWorkspace
import fleet.workspace.cli.ParseResult
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * Launcher typed by LocalWorkspaceParams; shipType and serializer bind it to that parameter type.
 */
class LocalWorkspaceShipLauncher : TypedShipLauncher<LocalWorkspaceParams> {
  companion object {
    val logger: KLogger = KLoggers.logger(LocalWorkspaceShipLauncher::class)
  }

  override val shipType: ShipType
    get() = LocalWorkspaceParams.type
  override val serializer: KSerializer<LocalWorkspaceParams>
    get() = LocalWorkspaceParams.serializer()

  override suspend fun withShip(
    shipParams: LocalWorkspaceParams,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  ) {
    // The command comes from transientShipParams, not from shipParams, and is parsed inside a
    // tracing span; the when covers the two ParseResult cases.
    val command = when (val r = span("parse LocalWorkspaceCommand") { ParseLocalWorkspaceCommand(transientShipParams)() }) {
      is ParseResult.CommandHelp -> {
        // On a help request the dock is told to quit with exit code 0 and the method returns
        // before body is ever called, so no ship starts.
        DockExit.fromContext().quit(0)
        return
      }
      is ParseResult.ParsedCommand -> r.command
    }
    logger.info { "starting frontend with $shipParams" }
    withContext(DockContextElement(startReason, transientShipParams.startReason) +
                  // name the coroutine on which the given frontend ship runs
                  coroutineContext.coroutineNameAppended("LocalWorkspaceShip $shipId") +
                  StartupBarrier(Job())) {
      localWorkspaceShipLauncherWithShip(
        shipBundle,
        coordinatesResolution,
        moduleLayerLoader,
        shipId,
        localFsd,
        command,
        transientShipParams,
        shipParams,
        body
      )
    }
    // Reached only after localWorkspaceShipLauncherWithShip returns normally.
    logger.debug("ship terminated")
  }
}

/**
 * Opens or creates the files requested for the local workspace, unless the workspace is already initialized.
 */
internal suspend fun initializeOpenLocalWorkspace(localWorkspaceParams: LocalWorkspaceParams) {
  // The local entity short-circuits the check. Otherwise the result of OpenWorkspaceAlreadyInitialized
  // decides, and files are opened only when it yields false, so initialization runs at most once
  // per workspace.
  val shouldOpen = LocalWorkspaceInitializedEntity.singleOrNull()?.let { false }
                   ?: !spannedScope("await LocalWorkspaceInitializedEntity") {
                     // await suspends until the change's deferred check result is available; its
                     // negation becomes shouldOpen.
                     change { OpenWorkspaceAlreadyInitialized(this) }.await()
                   }
  if (shouldOpen) {
    openOrCreateFilesFromRequest(localWorkspaceParams)
    // Shared workspace roots are initialized only on the same path that opened files, inside a
    // shared change.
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
    // The dock identity's user id string is parsed into a UID; both kernel paths receive this
    // userId.
    val userId = UserId(UID.fromString(DockIdentity.fromContext().userId))
    if (shortCircuit.not()) {
      LocalWorkspaceShipLauncher.logger.info("📡📡📡 Remote frontend 📡📡📡")
      // A fresh random client id is made per call and is used for both the transport and the
      // remote client, so they identify the same client.
      val clientId = ClientId(UID.random())
      
      // The server is handed over as a Deferred, so the transport is created without waiting for
      // the workspace; the async child runs in the spannedScope's scope.
      val serverTransport = workspaceServerHttpTransport(
        clientId = clientId,
        server = async {
          localWorkspaceDeferred.await()
        }
      )
      
      withRemoteClientAndKernel(
        shipBundle = shipBundle,
        transport = serverTransport,
        userId = userId,
        clientId = clientId,
        instructionSet = commonInstructionSet,
        body = body
      )
    }
    else {
      LocalWorkspaceShipLauncher.logger.info("🪗🪗🪗 Short circuited frontend 🪗🪗🪗")
      // The short-circuit path skips the transport and client id entirely.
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
    // Read from the caller's context before entering the transactor view, then passed to the
    // frontend kernel view.
    val failFast = coroutineContext.shouldFailFast
    withTransactorView(4, 3) {
      // clientId, rhizomedb, db, extraInstructions, foreignTxLogEntityDbStorage, foreignChangesEffect
      // and db0ChangesToSilentEffect are dropped: withFrontendKernelViewBody takes none of them.
      withFrontendKernelViewBody(
        scope = this,
        transactor = transactor,
        failFast = failFast,
        shipBundle = shipBundle,
        userId = userId,
      ) {
        body()
      }
    }
  }
}

/**
 * Upserts the single FrontendExistEntity. A first call at time 1000 sets both creation and
 * last-loaded time to 1000 and tags it with frontendDbStorageKey. A later call at 2000 changes
 * only lastLoadedTimeAttr to 2000, so creationTimeAttr keeps 1000.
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

/**
 * Wraps the not-yet-completed workspace and the client id into the HTTP transport factory.
 */
private fun workspaceServerHttpTransport(clientId: ClientId, server: Deferred<LocalWorkspace>): FleetTransportFactory =
  WorkspaceServerHttpTransportFactory(server, clientId)
