/*
 * Launches a ship of the PostInstall type, whose parameters are only Unit. withShip takes the
 * PostInstall value out of the transient parameters and logs it. It then runs the
 * postInstall-aware withShip under a renamed coroutine context that carries a fresh
 * StartupBarrier. workspaceServerScope also uses the companion's logger.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.postInstall
import fleet.kernel.StartupBarrier
import fleet.modules.api.FleetModuleLayerLoader
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.coroutineContext

class PostInstallationWorkspaceShipLauncher : TypedShipLauncher<Unit> {

  override val shipType: ShipType
    get() = PostInstall.type

  override val serializer: KSerializer<Unit>
    get() = Unit.serializer()

  override suspend fun withShip(shipParams: Unit,
                                transientShipParams: Map<String, Any>,
                                shipId: ShipId,
                                localFsd: LocalFsd,
                                coordinatesResolution: CoordinatesResolution,
                                moduleLayerLoader: FleetModuleLayerLoader,
                                shipBundle: ShipBundle,
                                body: suspend CoroutineScope.(Ship) -> Unit) {
    // A missing PostInstall entry is a hard failure: error throws IllegalStateException before any
    // context is built.
    val postInstall = transientShipParams.postInstall ?: error("PostInstall type must be specified")

    logger.info { "starting frontend with PostInstall: ${postInstall}" }

    // Job() has no parent, so each launch gets a new barrier job that is not tied to the caller's
    // job. The coroutine name gets the ship id appended, which labels this frontend in logs.
    val extraConfig = coroutineContext.coroutineNameAppended("frontend $shipId") + StartupBarrier(Job())
    withContext(extraConfig) {
      // The same parameters are forwarded by name, plus the resolved postInstall.
      withShip(shipId = shipId,
                    coordinatesResolution = coordinatesResolution,
                    moduleLayerLoader = moduleLayerLoader,
                    shipBundle = shipBundle,
                    localFsd = localFsd,
                    shipParams = shipParams,
                    postInstall = postInstall,
                    body = body)
    }
    // Logged only when withShip returns normally; an exception skips this line.
    logger.debug("ship terminated")
  }

  companion object {
    val logger = logger<PostInstallationWorkspaceShipLauncher>()
  }
}
