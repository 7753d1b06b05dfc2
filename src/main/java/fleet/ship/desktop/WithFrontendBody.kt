/*
 * Starts the frontend render loop and runs the startup body inside it. Three inputs are gathered
 * first: a test data registry, the font paths from DockPaths, and the runtimeInfo value from the
 * coroutine context. These inputs and the rendering, theme, analytics and latency parameters go
 * into a FrontendRenderLoopBlock for withRenderLoopAndFrameClock. Inside that loop, withTestTree
 * wraps frontendFramesBody, which takes the remaining startup parameters. The same registry map
 * goes to the composition locals (in test mode only), to withTestTree and to frontendFramesBody,
 * so window data stored by one is visible to the others.
 */
package fleet.ship.desktop

import androidx.compose.runtime.ProvidedValue
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.compose.theme.Theme
import fleet.dock.api.DockPaths
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.runtimeInfo
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.ui.root.localTestDataRegistry
import fleet.kernel.Transactor
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.preferences.isFleetTestMode
import fleet.ship.LocalFsd
import fleet.themes.DefaultTheme
import fleet.tracing.runtime.Span
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonPrimitive
import noria.Cell
import noria.NoriaContext
import noria.ui.ResourceReader
import noria.ui.core.WindowData
import noria.ui.loop.withRenderLoopAndFrameClock
import noria.windowManagement.api.WindowManager
import kotlin.coroutines.coroutineContext

internal suspend fun CoroutineScope.withFrontendBody(
  compositionLocals: Set<ProvidedValue<*>>,
  latencyReporter: ((List<Span>) -> Unit)?,
  latencyStatsFlow: Flow<Pair<String, Double>>?,
  analytics: FleetWorkspaceAnalytics,
  preferredRenderingApi: JsonPrimitive?,
  fusApis: FrontendFusApis,
  skeleton: Skeleton,
  selectedThemeState: SelectedThemeState,
  windowIdToReuse: Long?,
  mdc: Map<String, String>,
  kernel: Transactor,
  theme: Theme,
  defaultTheme: DefaultTheme,
  windowLayoutRenderFn: (NoriaContext, WindowEntity, WindowLayoutEntity) -> Unit,
  frontendResourceReader: ResourceReader,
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
) {

  // a registry already supplied through the composition locals is reused, otherwise a fresh one is created
  @Suppress("UNCHECKED_CAST")
  val testDataRegistry = compositionLocals.findLast { it.compositionLocal == localTestDataRegistry }?.value as ConcurrentHashMap<Long, Cell<WindowData>>?
                         ?: ConcurrentHashMap<Long, Cell<WindowData>>()
  // Outside test mode no composition local is added, but the registry is still passed to
  // withTestTree and frontendFramesBody below.
  val testDataRegistryProvidedValue = if (isFleetTestMode()) setOf(localTestDataRegistry.provides(testDataRegistry)) else emptySet()

  val dockContext = DockPaths.fromContext()
  // A distribution without the fontPaths key does not fail startup: a warning is logged and
  // rendering proceeds with an empty font list.
  val fontPaths = dockContext.getPath(CommonDockPathKeys.fontPaths) ?: run {
    Frontend.logger.warn { "No fonts in distribution" }
    emptyList()
  }

  // Null when the coroutine context carries no runtimeInfo element; FrontendRenderLoopBlock gets that
  // null as is.
  val runtimeInfoValues = coroutineContext[runtimeInfo]?.value

  // The receiver scope `this` is passed into the block, so work started by the render loop belongs
  // to the caller's scope.
  withRenderLoopAndFrameClock(
    FrontendRenderLoopBlock(latencyStatsFlow, fontPaths, analytics, preferredRenderingApi, fusApis, skeleton, selectedThemeState, windowIdToReuse, this,
                compositionLocals, testDataRegistryProvidedValue, mdc, kernel, theme, defaultTheme, runtimeInfoValues, windowLayoutRenderFn,
                latencyReporter, frontendResourceReader)) {

    // withTestTree gets the same registry instance that may have been provided through the
    // composition locals, so both see the same entries.
    withTestTree(testDataRegistry) {
      // The trailing argument is the lambda parameter of the enclosing block, passed after the
      // shared test data registry.
      frontendFramesBody(localFsd,
                      initAppEntities,
                      isRemote,
                      shipParams,
                      pluginsMode,
                      provideMarketplaceRepository,
                      withLayoutRecovery,
                      performUntilStartupBarrierIsReleasedActivity,
                      persistShip,
                      windowManager,
                      body,
                      testDataRegistry,
                      it)
    }
  }
}
