// Stands in for the absent platform package fleet.common.plugins: how a ship resolves its plugin
// configuration, the record of a loaded ship in the kernel, and the trust mark of an applied config.
// No plugin code is loaded.
package fleet.common.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.bundles.ResolvedPluginsConfig
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.ShipLayerSelector
import fleet.kernel.change
import fleet.ship.capturedLocalSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.CoroutineContext

sealed interface PluginConfigResolutionMode {
  data class Resolved(val config: ResolvedPluginsConfig) : PluginConfigResolutionMode
  data class ConfigsFlow(val configs: Flow<ResolvedPluginsConfig>) : PluginConfigResolutionMode
}

class LoadedShipEntity(eid: EID) : Entity(eid) {
  val descriptor: ShipDescriptor by descriptorAttr
  val selectors: Set<ShipLayerSelector> by selectorsAttr
  val failFast: Boolean by failFastAttr

  companion object : EntityType.Of<LoadedShipEntity>("LoadedShip", ::LoadedShipEntity) {
    val descriptorAttr = required<ShipDescriptor>("descriptor")
    val selectorsAttr = required<Set<ShipLayerSelector>>("selectors")
    val failFastAttr = required<Boolean>("failFast")
  }
}

/** Records the loaded ship and its layers in the change. */
fun ChangeScope.loadShip(
  shipBundle: ShipBundle,
  shipLayerSelectors: Set<ShipLayerSelector>,
  shipLifetime: Job,
  shipContext: CoroutineContext,
  failFast: Boolean,
) {
  new(LoadedShipEntity) {
    it[LoadedShipEntity.descriptorAttr] = shipBundle.shipBundleDescriptor
    it[LoadedShipEntity.selectorsAttr] = shipLayerSelectors
    it[LoadedShipEntity.failFastAttr] = failFast
  }
}

class TrustedPluginsConfigEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<TrustedPluginsConfigEntity>("TrustedPluginsConfig", ::TrustedPluginsConfigEntity) {
    val trustedAtAttr = required<Long>("trustedAt")
  }
}

/** Marks the config applied in the context kernel as trusted. */
suspend fun markAppliedConfigTrusted() {
  change {
    val mark = TrustedPluginsConfigEntity.all().firstOrNull() ?: TrustedPluginsConfigEntity.new()
    mark[TrustedPluginsConfigEntity.trustedAtAttr] = System.currentTimeMillis()
  }
}

/** Emits the config listed in the captured "plugins" setting (a JSON array of ids); empty when absent. */
fun pluginsConfigsFlowFromSettings(): Flow<ResolvedPluginsConfig> = flow {
  val setting = capturedLocalSettings()?.readLocalSetting("plugins") as? JsonArray
  emit(ResolvedPluginsConfig(setting?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()))
}
