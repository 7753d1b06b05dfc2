package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.markAppliedConfigTrusted
import fleet.frontend.createFusConfigAndQuitIfNeeded
import fleet.reporting.shared.tracing.spannedScope

import kotlinx.coroutines.launch

/**
 * Callers resume only after all three launched jobs end, so code following this call runs once
 * plugins are loaded.
 */
suspend fun frontendPluginsLoading(
    pluginsMode: PluginConfigResolutionMode,
    provideMarketplaceRepository: Boolean
) {
    // The three jobs run concurrently; the span completes once all of them are done
    spannedScope("frontendPluginsLoading") {
        launch { resolvePluginsConfig(pluginsMode, provideMarketplaceRepository) }
        launch { markAppliedConfigTrusted() }
        launch { createFusConfigAndQuitIfNeeded() }
    }
}
