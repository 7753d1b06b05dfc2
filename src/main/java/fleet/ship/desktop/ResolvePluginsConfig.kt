package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.frontend.pluginsConfigResolution

/**
 * Suspends while pluginsConfigResolution runs with both arguments passed on unchanged; nothing is
 * returned.
 */
internal suspend fun resolvePluginsConfig(pluginsMode: PluginConfigResolutionMode, provideMarketplaceRepository: Boolean): Unit {
    pluginsConfigResolution(pluginsMode, provideMarketplaceRepository)
}
