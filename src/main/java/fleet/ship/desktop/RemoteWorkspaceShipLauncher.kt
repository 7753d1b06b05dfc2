/*
 * Launches ships of the ConnectToRemoteWorkspace type and parses window geometry passed in as a
 * string. withShip logs the parameters, then runs launchRemoteWorkspaceShip with all of its
 * arguments inside a derived coroutine context, and logs termination once that call returns.
 * prepareSkeleton turns a comma-separated geometry string into a Skeleton, falling back to
 * Skeleton.default().
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.Position
import fleet.dock.connectors.Skeleton
import fleet.kernel.StartupBarrier
import fleet.modules.api.FleetModuleLayerLoader
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

class RemoteWorkspaceShipLauncher : TypedShipLauncher<ConnectToRemoteWorkspace> {
  companion object {
    val logger: KLogger = KLoggers.logger(RemoteWorkspaceShipLauncher::class)
  }

  override val shipType: ShipType
    get() = ConnectToRemoteWorkspace.type
  override val serializer: KSerializer<ConnectToRemoteWorkspace>
    get() = ConnectToRemoteWorkspace.serializer()

  override suspend fun withShip(
    shipParams: ConnectToRemoteWorkspace,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  ) {
    logger.info { "starting frontend with $shipParams" }
    // The ship id is appended to the coroutine name, and a StartupBarrier built on a fresh Job is
    // added, so the launch runs under its own barrier; withContext suspends until the whole block
    // completes.
    withContext(coroutineContext.coroutineNameAppended("RemoteWorkspaceShip $shipId") + StartupBarrier(Job())) {
      launchRemoteWorkspaceShip(shipParams, shipId, shipBundle, transientShipParams, localFsd, coordinatesResolution, moduleLayerLoader, body)
    }
    // Reached only when the launch block returns normally; an exception thrown from it skips this
    // log.
    logger.debug("ship terminated")
  }
}

/**
 * Fields are x, y, width, height and desktop, in that order, and null input yields the default.
 * With "200.0,50.0,80.0,100.0,1" the result is Position("1", 200, 50) and size 80×100. With
 * "a,b,80,100" the result is size 80×100 and no position.
 */
internal fun prepareSkeleton(dockProvidedSkeletonProperty: String?): Skeleton {
  val dockProvidedSkeletonData = dockProvidedSkeletonProperty?.split(",")
  // Example: 200.0,50.0,80.0,100.0,1
  val dockProvidedX = dockProvidedSkeletonData?.getOrNull(0)?.toFloatOrNull()
  val dockProvidedY = dockProvidedSkeletonData?.getOrNull(1)?.toFloatOrNull()
  val dockProvidedWidth = dockProvidedSkeletonData?.getOrNull(2)?.toFloatOrNull()
  val dockProvidedHeight = dockProvidedSkeletonData?.getOrNull(3)?.toFloatOrNull()
  // Kept as the raw string, and null when there are fewer than five fields.
  val dockProvidedDesktop = dockProvidedSkeletonData?.getOrNull(4)
  // Width and height must both parse as floats, or else the whole string is ignored.
  return if (dockProvidedWidth != null && dockProvidedHeight != null) {
    val dockProvidedWindow = if (dockProvidedX != null && dockProvidedY != null) {
      Position(dockProvidedDesktop, dockProvidedX, dockProvidedY)
    }
    else null
    Skeleton(dockProvidedWindow, dockProvidedWidth, dockProvidedHeight)
  }
  else Skeleton.default()
}
