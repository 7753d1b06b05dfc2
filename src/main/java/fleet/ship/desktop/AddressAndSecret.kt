/*
 * Pairs a workspace server address with the secret used with it.
 */
package fleet.ship.desktop

data class AddressAndSecret(val address: String, val secret: String)
