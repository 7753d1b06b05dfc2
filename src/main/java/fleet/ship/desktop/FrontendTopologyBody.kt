/*
 * Innermost layer of the startup chain. It records the app entities in the database with one
 * change, then starts the local topology over the local RPC engine and runs the workers body
 * inside it. initAppEntities, isRemote and shipParams are used up here, and every other setting is
 * bundled into FrontendWorkersBody for the topology to run.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.kernel.change
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.ship.LocalFsd
import fleet.ship.withLocalTopology
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.frontendTopologyBody(
  localFsd: LocalFsd,
  initAppEntities: (ChangeScope) -> Unit,
  isRemote: Boolean,
  shipParams: Any?,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)?,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
  testTreeStateFlow: MutableStateFlow<TestTree?>
) {
  // This change runs first, so the app entities are already written before the topology and its
  // workers start.
  change(InitAppEntitiesChange(initAppEntities, isRemote, shipParams))

  // The proxy, the handler factory and the active connections below all come from the same
  // localRpcEngine, so the topology is wired to a single engine.
  val serviceProxy = localFsd.localRpcEngine.serviceProxy
  val invocationHandlerFactory = localFsd.localRpcEngine.invocationHandlerFactory
  withLocalTopology(localFsd.localFsdRoute,
                    serviceProxy,
                    invocationHandlerFactory,
                    localFsd.localRpcEngine.activeConnections,
                    FrontendWorkersBody(pluginsMode,
                                        provideMarketplaceRepository,
                                        withLayoutRecovery,
                                        performUntilStartupBarrierIsReleasedActivity,
                                        persistShip,
                                        windowManager,
                                        body,
                                        renderLoop,
                                        testDataRegistry,
                                        testTreeStateFlow),
                    )

}
