/*
 * Chooses what a local workspace launch does from the parsed command, all inside a transactor
 * bootstrapped with a leader middleware over the common instruction set. The three launch cases
 * call runWorkspaceServer with the same arguments and the transactor. They differ only in the
 * command they pass and in their checks: Dev and Prod refuse a listened entry in the transient
 * params, while ProdListened first records that the workspace is already initialized. Noop only
 * logs its reason, and GrantAccess fails.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.common.commonInstructionSet
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.listened
import fleet.kernel.change
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.modules.api.FleetModuleLayerLoader
import fleet.preferences.isFleetShortCircuitMode
import fleet.ship.LocalFsd
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the launch the parsed command asks for and hands the resulting Ship to body. A Noop command
 * returns without calling body, and GrantAccess throws.
 */
internal suspend fun CoroutineScope.localWorkspaceShipLauncherWithShip(
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  shipId: ShipId,
  localFsd: LocalFsd,
  command: LocalWorkspaceCommand,
  transientShipParams: Map<String, Any>,
  shipParams: LocalWorkspaceParams,
  body: suspend CoroutineScope.(Ship) -> (Unit),
) {
  // This is null when the coroutine context has no dock module layer loader. It is passed on
  // unchanged.
  val dockModuleLayerLoader = this.coroutineContext[dockModuleLayerLoaderKey]?.value
  // Short-circuit mode is read once, before the bootstrap, so every branch sees the same value.
  val shortCircuited = isFleetShortCircuitMode()
  val instructionSet = commonInstructionSet
  // The middleware encodes with the common instruction set. It wraps every branch below through
  // withTransactorBootstrap.
  val transactorMiddleware = LeaderTransactorMiddleware(instructionSet.encoder())
  // it is the transactor that the bootstrap passes in, and every launch branch hands it to
  // runWorkspaceServer.
  withTransactorBootstrap(transactorMiddleware) {
    // Rebinding command as the when subject lets each branch use the smart-cast case type.
    when (val command = command) {
      is LocalWorkspaceCommand.Dev -> {
        // Dev and Prod launches require that the transient params have no listened entry.
        // Otherwise require throws IllegalArgumentException.
        require(!transientShipParams.containsKey(listened))
        // mode, url and identifier are dropped: runWorkspaceServer takes none of them.
        runWorkspaceServer(
          transactor = it,
          shortCircuited = shortCircuited,
          shipBundle = shipBundle,
          coordinatesResolution = coordinatesResolution,
          moduleLayerLoader = moduleLayerLoader,
          dockModuleLayerLoader = dockModuleLayerLoader,
          shipId = shipId,
          localFsd = localFsd,
          transientShipParams = transientShipParams,
          command = command,
          shipParams = shipParams,
          body = body
        )
      }
      // GrantAccess is a single object, so it is matched by equality rather than by type.
      LocalWorkspaceCommand.GrantAccess -> {
        // This command is rejected with IllegalStateException instead of starting a ship.
        error("-grantAccess doesn't apply here.")
      }
      is LocalWorkspaceCommand.Prod -> {
        // This is the same rule as for Dev. ProdListened has no such check, so only that launch
        // accepts a listened entry.
        require(!transientShipParams.containsKey(listened))
        // mode and workspacePath are dropped: runWorkspaceServer takes neither.
        runWorkspaceServer(
          transactor = it,
          shortCircuited = shortCircuited,
          shipBundle = shipBundle,
          coordinatesResolution = coordinatesResolution,
          moduleLayerLoader = moduleLayerLoader,
          dockModuleLayerLoader = dockModuleLayerLoader,
          shipId = shipId,
          localFsd = localFsd,
          command = command,
          transientShipParams = transientShipParams,
          shipParams = shipParams,
          body = body
        )
      }
      is LocalWorkspaceCommand.Noop -> {
        // Logging is all that happens here: no ship starts and body never runs.
        LocalWorkspaceShipLauncher.logger.warn(command.reason)
      }
      is LocalWorkspaceCommand.ProdListened -> {
        // The initialized-entity singleton is written to the kernel before the launch starts.
        change { OpenWorkspaceAlreadyInitialized(this) }
        // mode and workspacePath are dropped: runWorkspaceServer takes neither.
        runWorkspaceServer(
          transactor = it,
          shortCircuited = shortCircuited,
          shipBundle = shipBundle,
          coordinatesResolution = coordinatesResolution,
          moduleLayerLoader = moduleLayerLoader,
          dockModuleLayerLoader = dockModuleLayerLoader,
          shipId = shipId,
          localFsd = localFsd,
          command = command,
          transientShipParams = transientShipParams,
          shipParams = shipParams,
          body = body
        )
      }
    }
  }
}
