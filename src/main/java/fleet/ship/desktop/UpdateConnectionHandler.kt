/*
 * Handles a ship command that replaces the address and secret held in a shared state flow, so
 * collectors of addressFlow see the new connection target. It returns null on success.
 */
package fleet.ship.desktop

import fleet.common.ship.ShipCommandHandler
import kotlinx.coroutines.flow.MutableStateFlow

internal class UpdateConnectionHandler(
    private val addressFlow: MutableStateFlow<AddressAndSecret>,
) : ShipCommandHandler {
    override suspend fun perform(params: Map<String, *>): Any? {
        // Both keys are required: a missing one throws NullPointerException, a non-string one
        // ClassCastException.
        val address = params["address"] as String
        val secret = params["secret"] as String
        addressFlow.value = AddressAndSecret(address = address, secret = secret)
        return null
    }
}
