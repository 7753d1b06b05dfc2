// Stands in for the absent platform package fleet.ship: the launcher interface the dock calls, the
// local file-system daemon handle the dock passes in, the captured local settings (read from
// <configDir>/settings.properties), the local RPC topology, and the workspace's usage-statistics API.
package fleet.ship

import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.LocalSettings
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.fus.reportingEnabled
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.withFus
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InvocationHandlerFactory
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface TypedShipLauncher<P> {
  val shipType: ShipType
  val serializer: KSerializer<P>

  suspend fun withShip(
    shipParams: P,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  )
}

data class FsdInstance(val hostId: HostId, val root: Path)

class LocalRpcEngine(
  val serviceProxy: ServiceProxy,
  val invocationHandlerFactory: InvocationHandlerFactory,
  val activeConnections: StateFlow<Set<ClientId>>,
)

/** The dock's local file-system daemon; the harness builds it. */
class LocalFsd(
  val localFsdHostId: HostId,
  val sharedFsdInstanceDeferred: Deferred<FsdInstance>,
  val localRpcEngine: LocalRpcEngine,
  val localFsdRoute: UID,
)

private class CapturedLocalSettings(val settings: Deferred<LocalSettings>) : AbstractCoroutineContextElement(CapturedLocalSettings) {
  companion object Key : CoroutineContext.Key<CapturedLocalSettings>
}

/** The settings captured by the nearest withCapturedLocalSettings; null outside one. */
suspend fun capturedLocalSettings(): LocalSettings? = currentCoroutineContext()[CapturedLocalSettings]?.settings?.await()

/**
 * Reads `<configDir>/settings.properties` (one `key=value` line a setting, the value its raw text, JSON as a rule) in
 * the background; a missing or unreadable file (or no config dir) gives empty settings. Body runs with them in the context.
 */
suspend fun <T> withCapturedLocalSettings(paths: DockPaths, body: suspend CoroutineScope.(Deferred<LocalSettings>) -> T): T =
  coroutineScope {
    val settings = async(Dispatchers.IO) {
      val file = paths.getPath(CommonDockPathKeys.configDir)?.let { Path.of(it, "settings.properties") }
      val map = if (file != null && Files.isRegularFile(file)) {
        runCatching { Files.newBufferedReader(file).use { Properties().apply { load(it) } }.let { p -> p.stringPropertyNames().associateWith { p.getProperty(it) } } }
          .onFailure { System.err.println("settings: ignoring unreadable $file: $it") }.getOrNull()
      }
      else null
      LocalSettings(map.orEmpty())
    }
    withContext(CapturedLocalSettings(settings)) { body(settings) }
  }

/** Routes of the local topology: route -> the proxy and handler factory that serve it. */
class LocalTopology(val routes: Map<UID, Pair<ServiceProxy, InvocationHandlerFactory>>) : AbstractCoroutineContextElement(LocalTopology) {
  companion object Key : CoroutineContext.Key<LocalTopology>
}

suspend fun withLocalTopology(
  route: UID,
  serviceProxy: ServiceProxy,
  invocationHandlerFactory: InvocationHandlerFactory,
  activeConnections: StateFlow<Set<ClientId>>,
  body: suspend CoroutineScope.() -> Unit,
) {
  val routes = currentCoroutineContext()[LocalTopology]?.routes.orEmpty()
  withContext(LocalTopology(routes + (route to (serviceProxy to invocationHandlerFactory))), body)
}

/** Accepts every field of every event. */
fun interface ValidationRuleProducer {
  fun accepts(eventId: String, field: String): Boolean
}

fun validationRuleProducer(): ValidationRuleProducer = ValidationRuleProducer { _, _ -> true }

suspend fun <T> withWorkspaceFusApis(body: suspend CoroutineScope.(FusApi) -> T): T {
  val ctx = currentCoroutineContext()
  return withFus(
    ctx.reportingEnabled(),
    ctx[fusSendMachineryContextKey]?.value,
    ctx[fusDataProviderContextKey]?.value,
    FusApiKind.Main,
    validationRuleProducer = validationRuleProducer(),
  ) { body(it) }
}
