// Stands in for the absent platform package fleet.dock.connectors.fus: the usage-statistics kinds and
// the dock context keys that carry the statistics configuration into a ship.
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextKey
import kotlin.coroutines.CoroutineContext

enum class FusApiKind { Main, Ai }

val fusSendMachineryContextKey: DockContextKey<Any> = DockContextKey("fusSendMachinery")
val fusDataProviderContextKey: DockContextKey<Any> = DockContextKey("fusDataProvider")
val reportingEnabledKey: DockContextKey<Boolean> = DockContextKey("reportingEnabled")

fun CoroutineContext.reportingEnabled(): Boolean = this[reportingEnabledKey]?.value ?: false
