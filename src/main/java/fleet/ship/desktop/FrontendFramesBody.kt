/*
 * Opens the outermost layer of the desktop frontend startup chain. It runs the storage layer
 * inside a frames-collecting scope, and the storage and topology layers nest inside that in turn.
 * Every parameter is passed through unchanged, so this layer only adds a scope around the caller's
 * body.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.ship.LocalFsd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import noria.Cell
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.frontendFramesBody(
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
  // The storage layer reads the RenderLoop from the coroutine context with a non-null assertion.
  // It therefore has to be called inside this block, and called anywhere without that element it
  // would throw.
  withFramesCollecting {
    frontendStorageBody(localFsd = localFsd,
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
                        testTreeStateFlow = testTreeStateFlow,
                        testDataRegistry = testDataRegistry)
  }
}
