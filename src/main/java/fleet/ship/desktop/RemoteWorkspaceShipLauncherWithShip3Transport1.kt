package fleet.ship.desktop

import fleet.common.ship.ShipCommandHandler
import kotlinx.coroutines.flow.MutableStateFlow

private class RemoteWorkspaceShipLauncherWithShip3Transport1(
    private val addressFlow: MutableStateFlow<RemoteWorkspaceShipLauncherWithShip3TransportAddressAndSecret?>,
) : ShipCommandHandler {
    override suspend fun perform(params: Map<String, *>): Any? {
        // Both keys are required: a missing one throws NullPointerException, a non-string one
        // ClassCastException.
        val address = params["address"]!! as String
        val secret = params["secret"]!! as String
        addressFlow.value = RemoteWorkspaceShipLauncherWithShip3TransportAddressAndSecret(address = address, secret = secret)
        return null
    }
}
