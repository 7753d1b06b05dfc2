/*
 * Registers a plugin whose load registers the FreezeReports event group with kind FusApiKind.Main.
 */
package fleet.ship.desktop

import fleet.common.fus.UnsafeFus
import fleet.common.fus.eventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class ShipDesktopPlugin : Plugin<Unit> {

  /**
   * The companion object is the plugin's key, so key points at this single instance.
   */
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = ShipDesktopPlugin

  @OptIn(UnsafeFus::class)
  override fun ContributionScope.load(pluginScope: PluginScope) {
    eventLogGroup(FreezeReports::eventGroup, kind = FusApiKind.Main)
  }
}
