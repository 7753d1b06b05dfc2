/*
 * Starts a local air ship: it bootstraps a leader transactor kernel, builds a plugin installation
 * that goes through that kernel, chooses how plugin configs are resolved, and runs an
 * AirShipSessionRunner under withServerRequestDispatcher. The caller's body receives the Ship from
 * that runner, and a debug line is logged once dispatching returns.
 */
package fleet.ship.desktop.air

import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.commonInstructionSet
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.modules.api.FleetModuleLayerLoader
import fleet.preferences.fleetProperty
import fleet.ship.LocalFsd
import fleet.ship.desktop.PluginInstallation
import fleet.workspace.withServerRequestDispatcher

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

suspend fun CoroutineScope.airShipLauncherWithShip(
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: FleetModuleLayerLoader,
  shipId: ShipId,
  localFsd: LocalFsd,
  transientShipParams: Map<String, Any>,
  shipParams: LocalWorkspaceParams,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // Null when the coroutine context has no dockModuleLayerLoaderKey entry; the null is passed on
  // to PluginInstallation unchanged.
  val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
  // Everything below runs inside this block, so commonKernel and the installation built on it are
  // used only while the bootstrap is active.
  withTransactorBootstrap(LeaderTransactorMiddleware(commonInstructionSet.encoder())) { commonKernel ->
    val pluginInstallation = PluginInstallation(
      mode = PluginInstallation.Mode.ShortCircuit(commonKernel),
      coordinatesResolution = coordinatesResolution,
      loader = moduleLayerLoader,
      dockModuleLayerLoader = dockModuleLayerLoader,
      parentLayers = listOf(shipBundle.moduleLayer),
      async = true,
    )

    // A configured path to a resolved plugins config takes precedence over the settings-based flow
    val pluginsMode = fleetProperty("fleet.custom.resolved-plugins-configuration.path")
      ?.let { path ->
        val config = Json.decodeFromString(ResolvedPluginsConfig.serializer(), Path.of(path).toFile().readText())
        // The file is read and decoded right away, so a missing file or malformed JSON throws
        // here, before any session starts.
        PluginConfigResolutionMode.Resolved(config)
      } ?: PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())

    // body is passed through to the runner, which supplies the Ship it is called with.
    withServerRequestDispatcher(
      AirShipSessionRunner(
        shipId,
        localFsd,
        pluginsMode,
        shipBundle,
        pluginsInstallation = pluginInstallation,
        transientShipParams = transientShipParams,
        shipParams = shipParams,
        body,
      ),
    )
    // Reached only if withServerRequestDispatcher returns normally; an exception skips this log.
    AirShipLauncher.logger.debug("workspace server terminated")
  }
}
