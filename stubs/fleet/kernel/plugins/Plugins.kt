// Stands in for the absent platform package fleet.kernel.plugins: plugin types, a process-wide
// plugin scope registry, transactor bootstrap and plugin installation that loads no plugins but gives
// each kernel it installs into a post-install hook.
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
import kotlinx.coroutines.CompletableDeferred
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

// No plugins are loaded from the configs; the body runs right away (the config flow may never emit).
// The plugin layer itself gives each kernel it installs into one post-install hook, which records
// and prints that it ran, for which type and in the kernel of which layers; the hook is removed
// when the installation ends.
suspend fun <T> Flow<ResolvedPluginsConfig>.pluginsInstallation(
  coordinatesResolution: CoordinatesResolution,
  loader: FleetModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?,
  parentLayers: List<FleetModuleLayer>,
  selectorContext: Map<LayerId, SelectorContext>,
  layers: Set<LayerId>,
  async: Boolean,
  body: suspend CoroutineScope.() -> T,
): T {
  val kernels = layers.mapNotNull { layer -> selectorContext[layer]?.coroutineContext?.get(Transactor)?.let { it to layer } }
    .groupBy({ it.first }, { it.second })
  val hooks = kernels.map { (kernel, kernelLayers) ->
    val hook: suspend (String) -> Unit = { type ->
      val line = "post-install hook $type ran in the kernel of the ${kernelLayers.joinToString(", ") { it.name }} layers"
      ranPostInstallHooks.add(line)
      println(line)
    }
    kernel to hook
  }
  hooks.forEach { (kernel, hook) -> kernel.updateHooks { it + hook } }
  kernels.keys.forEach { it.pluginsLoaded().complete(Unit) }
  try {
    return coroutineScope(body)
  }
  finally {
    hooks.forEach { (kernel, hook) -> kernel.updateHooks { it - hook } }
  }
}

/** What the post-install hooks reported, in the order they ran. */
val ranPostInstallHooks: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

private object PluginsLoaded : TransactorMeta.Key<CompletableDeferred<Unit>>

private fun Transactor.pluginsLoaded(): CompletableDeferred<Unit> = synchronized(meta) {
  meta[PluginsLoaded] ?: CompletableDeferred<Unit>().also { meta[PluginsLoaded] = it }
}

private fun Transactor.updateHooks(f: (List<suspend (String) -> Unit>) -> List<suspend (String) -> Unit>) = synchronized(meta) {
  meta[PostInstallHooks] = f(meta[PostInstallHooks].orEmpty())
}

// Waits until a plugin installation has loaded into the context kernel.
suspend fun waitForPlugins() {
  currentCoroutineContext()[Transactor]?.pluginsLoaded()?.await()
}

// Post-installation hooks, each called with the type, kept in the meta of the kernel they belong to.
object PostInstallHooks : TransactorMeta.Key<List<suspend (String) -> Unit>>

suspend fun runPostInstallHooks(type: String) {
  currentCoroutineContext()[Transactor]?.meta?.get(PostInstallHooks)?.forEach { it(type) }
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
