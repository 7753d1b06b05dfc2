/*
 * Handles a restart of the peer process by reading a ship descriptor from the new lobby session
 * and restarting the ship with it.
 */
package fleet.ship.desktop

import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ShipPluginDescriptorSerializer
import fleet.rpc.relay.LobbySession
import kotlinx.coroutines.awaitCancellation
import kotlinx.serialization.json.Json

/** Restarts the ship with the descriptor published in the new lobby session, then suspends until cancelled. */
internal suspend fun restartShipOnPeerRestart(shipScope: ShipScope, shipId: ShipId, session: LobbySession): Nothing {
  RemoteWorkspaceShipLauncher.logger.info { "Restarting ship because our peer process has restarted, new session: $session" }
  // The descriptor comes from the session's "shipBundleDescriptor" entry. A missing entry gives
  // null, and a malformed one makes the JSON decode throw.
  val newShipDescriptor: ShipDescriptor? = session.info["shipBundleDescriptor"]?.let { Json.decodeFromJsonElement(ShipPluginDescriptorSerializer(), it) }
  // A missing descriptor is only logged, and the restart still proceeds with null.
  if (newShipDescriptor == null) {
    RemoteWorkspaceShipLauncher.logger.error { "session was published without shipDescriptor $session" }
  }
  shipScope.restartShip(shipId, newShipDescriptor)
  awaitCancellation()
}
