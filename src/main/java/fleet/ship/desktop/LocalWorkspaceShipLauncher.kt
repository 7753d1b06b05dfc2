package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.getStartReason
import fleet.dock.connectors.startReason
import fleet.kernel.StartupBarrier
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.tracing.span
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.cli.ParseResult
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

class LocalWorkspaceShipLauncher : TypedShipLauncher<LocalWorkspaceParams> {
  companion object {
    val logger: KLogger = KLoggers.logger(LocalWorkspaceShipLauncher::class)
  }

  override val shipType: ShipType
    get() = LocalWorkspaceParams.type
  override val serializer: KSerializer<LocalWorkspaceParams>
    get() = LocalWorkspaceParams.Companion.serializer()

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
    // A help request ends the dock with exit code 0 and returns before any ship context is set up,
    // so body never runs.
    val command = when (val r = span("parse LocalWorkspaceCommand") { parseLocalWorkspaceCommand(transientShipParams) }) {
      is ParseResult.CommandHelp -> {
        DockExit.fromContext().quit(0)
        return
      }
      is ParseResult.ParsedCommand -> r.command
    }
    logger.info { "starting frontend with $shipParams" }
    // The ship runs with the start reason from the transient params, the coroutine name extended
    // with the ship id, and a StartupBarrier over a new Job that has no parent.
    withContext(DockContextElement(startReason, transientShipParams.getStartReason()) +
                  // name the coroutine on which the given frontend ship runs
                  coroutineContext.coroutineNameAppended("LocalWorkspaceShip $shipId") +
                  StartupBarrier(Job())) {
      localWorkspaceShipBlock(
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
    // Reached only after localWorkspaceShipBlock returns normally.
    logger.debug("ship terminated")
  }
}
