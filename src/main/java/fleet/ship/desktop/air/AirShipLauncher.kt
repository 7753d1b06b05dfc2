/*
 * Launches an Air frontend ship from local workspace params. withShip reads the start reason from
 * the transient params and builds a coroutine context from it, a frontend name tagged with the
 * ship id, and a new startup barrier. It then runs airShipLauncherWithShip inside that context and
 * logs termination only after that call returns.
 */
package fleet.ship.desktop.air

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.DockContextElement
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.Air
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.startReason
import fleet.kernel.StartupBarrier
import fleet.modules.api.FleetModuleLayerLoader
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlin.coroutines.coroutineContext

class AirShipLauncher : TypedShipLauncher<LocalWorkspaceParams> {

  /**
   * shipType and serializer tie this launcher to the Air ship type and to decoding its
   * LocalWorkspaceParams.
   */
  override val shipType: ShipType
    get() = Air.shipType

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
    logger.info { "starting Air Frontend with $shipParams" }
    val openReason = transientShipParams.startReason
    // The start reason is stored in the context so code running inside can read it. The barrier is
    // built on a fresh Job, so it is created separately for each ship start.
    withContext(
      DockContextElement(startReason, openReason) +
      coroutineContext.coroutineNameAppended("frontend $shipId") +
      StartupBarrier(Job())
    ) {
      // Every input is passed through unchanged, including body, which receives the started Ship.
      airShipLauncherWithShip(
        shipBundle,
        coordinatesResolution,
        moduleLayerLoader,
        shipId,
        localFsd,
        transientShipParams,
        shipParams,
        body
      )
    }
    // Reached only after airShipLauncherWithShip and its children complete, since withContext waits for them.
    logger.debug("ship terminated")
  }

  companion object {
    /**
     * WorkspaceServerBlock imports this logger, so its messages are logged under AirShipLauncher.
     */
    val logger: KLogger = logger<AirShipLauncher>()

  }
}
