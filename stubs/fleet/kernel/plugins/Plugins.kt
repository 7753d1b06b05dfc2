// Stands in for the absent platform package fleet.kernel.plugins: plugin types, a process-wide
// plugin scope registry, transactor bootstrap and plugin installation that loads no plugins.
package fleet.kernel.plugins

import fleet.bundles.CoordinatesResolution
import fleet.bundles.LayerId
import fleet.bundles.ResolvedPluginsConfig
import fleet.kernel.Transactor
import fleet.kernel.TransactorMeta
import fleet.kernel.TransactorMiddleware
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

interface Plugin<API> {
  val key: Key<API>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<API>
}

interface ContributionScope

class PluginScope

private val pluginScopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()

fun findPluginScope(key: Plugin.Key<*>): PluginScope = pluginScopes.computeIfAbsent(key) { PluginScope() }

data class SelectorContext(val middleware: TransactorMiddleware, val coroutineContext: CoroutineContext)

// No plugins are loaded; the body runs right away (the config flow may never emit).
suspend fun <T> Flow<ResolvedPluginsConfig>.pluginsInstallation(
  coordinatesResolution: CoordinatesResolution,
  loader: FleetModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?,
  parentLayers: List<FleetModuleLayer>,
  selectorContext: Map<LayerId, SelectorContext>,
  layers: Set<LayerId>,
  async: Boolean,
  body: suspend CoroutineScope.() -> T,
): T = coroutineScope(body)

suspend fun waitForPlugins() {}

// Post-installation hooks by type, kept in the meta of the kernel they belong to.
object PostInstallHooks : TransactorMeta.Key<Map<String, List<suspend () -> Unit>>>

suspend fun runPostInstallHooks(type: String) {
  currentCoroutineContext()[Transactor]?.meta?.get(PostInstallHooks)?.get(type)?.forEach { it() }
}

suspend fun <T> withTransactorBootstrap(
  middleware: TransactorMiddleware,
  defaultPart: Int = 1,
  body: suspend CoroutineScope.(Transactor) -> T,
): T {
  val transactor = Transactor(middleware, defaultPart)
  return withContext(transactor) { body(transactor) }
}

suspend fun <T> withWorkers(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
