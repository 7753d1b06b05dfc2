// Stands in for the absent platform package fleet.frontend: the application and frontend entities, the plugin
// scope local, the window manager kernel key, the FUS config entity and the resolved plugin configs, published in
// the context kernel's meta.
package fleet.frontend

import androidx.compose.runtime.ProvidableCompositionLocal
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipId
import fleet.dock.connectors.fus.reportingEnabled
import fleet.kernel.TransactorMeta
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.transactor
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import noria.windowManagement.api.WindowManager

class ApplicationEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<ApplicationEntity>("Application", ::ApplicationEntity) {
    val hostIdAttr = required<HostId>("hostId")
    val localServicesHostIdAttr = required<HostId>("localServicesHostId")
  }
}

class FrontendEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<FrontendEntity>("Frontend", ::FrontendEntity) {
    val shipParamsAttr = required<Any>("shipParams")
    val shipIdAttr = required<ShipId>("shipId")
    val productNameAttr = required<String>("productName")
  }
}

class FusConfigEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<FusConfigEntity>("FusConfig", ::FusConfigEntity) {
    val enabledAttr = required<Boolean>("enabled")
  }
}

enum class FrontendPluginsMode { FollowWorkspace, Standalone }

val LocalPluginScope = ProvidableCompositionLocal<PluginScope>("LocalPluginScope")

object WindowManagerKernelKey : TransactorMeta.Key<WindowManager>

private object ResolvedPluginsConfigKey : TransactorMeta.Key<MutableStateFlow<ResolvedPluginsConfig?>>

private suspend fun resolvedPluginsConfigState(): MutableStateFlow<ResolvedPluginsConfig?> {
  val meta = transactor().meta
  return synchronized(meta) {
    meta[ResolvedPluginsConfigKey] ?: MutableStateFlow<ResolvedPluginsConfig?>(null).also { meta[ResolvedPluginsConfigKey] = it }
  }
}

// Nothing the project passes asks to quit, so this only records the FUS config.
suspend fun createFusConfigAndQuitIfNeeded() {
  val enabled = currentCoroutineContext().reportingEnabled()
  change {
    if (FusConfigEntity.all().isEmpty()) {
      FusConfigEntity.new { it[FusConfigEntity.enabledAttr] = enabled }
    }
  }
}

suspend fun frontendResolvedPluginConfigs(): Flow<ResolvedPluginsConfig> = resolvedPluginsConfigState().filterNotNull()

// The marketplace flag is not used: no plugins are fetched.
suspend fun pluginsConfigResolution(mode: PluginConfigResolutionMode, provideMarketplaceRepository: Boolean) {
  val state = resolvedPluginsConfigState()
  when (mode) {
    is PluginConfigResolutionMode.Resolved -> state.value = mode.config
    is PluginConfigResolutionMode.ConfigsFlow -> mode.configs.collect { state.value = it }
  }
}
