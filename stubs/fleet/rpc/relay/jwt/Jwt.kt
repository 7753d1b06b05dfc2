// Stands in for the absent platform package fleet.rpc.relay.jwt: a key thumbprint value.
package fleet.rpc.relay.jwt

data class JWKThumbprint(val value: String)
