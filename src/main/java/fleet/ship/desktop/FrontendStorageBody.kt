/*
 * Middle layer of the startup chain. It takes the render loop that the frames-collecting layer put
 * in the coroutine context, opens local database storage, and hands control to the topology layer
 * inside that storage scope. From here down the render loop travels as an explicit argument rather
 * than being read from the context.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.withLocalDbStorage
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.frontend.core.frontendDbStorageKey
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.ship.LocalFsd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.frontendStorageBody(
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
  testDataRegistry: ConcurrentHashMap<Long, Cell<WindowData>>,
  testTreeStateFlow: MutableStateFlow<TestTree?>
) {
  // the render loop is taken from the frames-collecting scope
  val renderLoop = this.coroutineContext[RenderLoop]!!
  // The storage is named "db", keyed by the frontend database key and backed by the LocalStorage
  // taken from the current context via LocalStorage.fromContext(). The topology layer runs inside
  // this block, so the entity change it makes happens with this storage in scope.
  withLocalDbStorage("db",
                     frontendDbStorageKey,
                     LocalStorage.fromContext()) {
    // renderLoop was captured before entering the storage block and is passed down as a plain
    // value, so the layers below do not depend on the context that this block provides.
    frontendTopologyBody(localFsd = localFsd,
                         initAppEntities = initAppEntities,
                         isRemote = isRemote,
                         shipParams = shipParams,
                         pluginsMode = pluginsMode,
                         provideMarketplaceRepository = provideMarketplaceRepository,
                         withLayoutRecovery = withLayoutRecovery,
                         performUntilStartupBarrierIsReleasedActivity = performUntilStartupBarrierIsReleasedActivity,
                         persistShip = persistShip,
                         windowManager = windowManager,
                         body = body,
                         renderLoop = renderLoop,
                         testDataRegistry = testDataRegistry,
                         testTreeStateFlow = testTreeStateFlow)
  }
}
