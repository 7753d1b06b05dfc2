/*
 * Renders the root of a frontend window as a function object over NoriaContext. Every input
 * arrives through constructor vals, so each invoke rebuilds the same set of composition-local
 * values from them, plus the FrontendUiPlugin scope looked up at call time. All these values go
 * into one provider call, and LocalProvidedContent then runs inside it so everything it renders
 * sits beneath them. The layout callback, theme, kernel and logging map are not provided as
 * locals; they pass straight to LocalProvidedContent.
 */
package fleet.ship.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.platform.LocalFileManager
import fleet.compose.foundation.text.FontResources
import fleet.compose.foundation.text.LocalFontResources
import fleet.compose.theme.Theme
import fleet.compose.theme.LocalAnalytics
import fleet.compose.theme.LocalPreferredRenderingApi
import fleet.compose.theme.LocalResourceReader
import fleet.compose.theme.text.LocalTextMatching
import fleet.dock.api.SelectedThemeState
import fleet.dock.connectors.Skeleton
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.FrontendUiPlugin
import fleet.frontend.ui.fus.LocalFusApiNoria
import fleet.frontend.ui.internal.LatencyReporter
import fleet.frontend.ui.internal.LocalLatencyReporter
import fleet.frontend.ui.internal.LocalLatencyStats
import fleet.frontend.ui.layout.window.LocalSkeleton
import fleet.frontend.ui.root.LocalSelectedThemeState
import fleet.frontend.ui.root.LocalWindowIdToReuse
import fleet.kernel.Transactor
import fleet.kernel.plugins.findPluginScope
import fleet.multiplatform.shims.AtomicRef
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.themes.DefaultTheme
import fleet.tracing.runtime.Span
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.JsonPrimitive
import noria.Cell
import noria.NoriaContext
import noria.ui.ResourceReader
import noria.ui.core.WindowData
import noria.windowManagement.extensions.fileManager

/**
 * Root render body for a frontend window: it provides the composition locals the window UI reads,
 * then renders through LocalProvidedContent inside them.
 */
internal class FrontendRenderLoopBlock(
  private val latencyStatsFlow: Flow<Pair<String, Double>>?,
  private val fontPaths: List<String>,
  private val analytics: FleetWorkspaceAnalytics,
  private val preferredRenderingApi: JsonPrimitive?,
  private val fusApis: FrontendFusApis,
  private val skeleton: Skeleton,
  private val selectedThemeState: SelectedThemeState,
  private val windowIdToReuse: Long?,
  private val scope: CoroutineScope,
  private val compositionLocals: Set<ProvidedValue<*>>,
  private val testDataRegistryProvidedValue: Set<ProvidedValue<ConcurrentHashMap<Long, Cell<WindowData>>>>,
  private val mdc: Map<String, String>,
  private val kernel: Transactor,
  private val theme: Theme,
  private val defaultTheme: DefaultTheme,
  private val runtimeInfo: Map<String, String>?,
  private val windowLayoutRenderFn: NoriaContext.(WindowEntity, WindowLayoutEntity) -> Unit,
  private val latencyReporter: ((spans: List<Span>) -> Unit)?,
  private val frontendResourceReader: ResourceReader,
) : Function1<NoriaContext, Unit> {
  /**
   * Fresh wrapper objects are built on each call: the latency reporter, FontResources and the
   * window reuse holder. The rendering API preference is passed on as the JsonPrimitive's string
   * content, or null when the field is null. Caller-supplied compositionLocals and test registry
   * values are spread into the same call after the fixed ones.
   */
  override fun invoke(context: NoriaContext) {
      // Looked up per call rather than held in a field; the one result feeds both LocalPluginScope
      // and LocalProvidedContent, so they share one plugin scope.
      val pluginScope = findPluginScope(FrontendUiPlugin)
      // The reader given by withFrontend backs both LocalFontResources and LocalResourceReader.
      // The latency reporter is always provided; with a null latencyReporter, spans are dropped.
      // Missing stats become an empty flow. The AtomicRef for window reuse is built anew on each
      // run, not remembered.
      context.CompositionLocalProvider(LocalLatencyReporter.provides(LatencyReporter {
          // The field is read when a report arrives, so the null check happens per report rather
          // than once when the reporter is built.
          latencyReporter?.invoke(it)
      }), LocalLatencyStats.provides(latencyStatsFlow?.let(::LatencyStatsFlow) ?: emptyFlow()), LocalFontResources.provides(FontResources(fontPaths, frontendResourceReader)), LocalPluginScope.provides(pluginScope), LocalResourceReader.provides(frontendResourceReader), LocalAnalytics.provides(analytics), LocalPreferredRenderingApi.provides(preferredRenderingApi?.content), LocalFusApiNoria.provides(fusApis.mainFusApi), LocalSkeleton.provides(skeleton), LocalSelectedThemeState.provides(selectedThemeState), LocalTextMatching.provides(MinusculeTextMatching), LocalWindowIdToReuse.provides(AtomicRef(windowIdToReuse)), LocalFileManager.provides(scope.coroutineContext.fileManager),
*compositionLocals.toTypedArray(),
*testDataRegistryProvidedValue.toTypedArray()
      ) {
          // Runs inside the provider block with that block's receiver, so the content is rendered
          // beneath the values provided above.
          LocalProvidedContent(mdc, kernel, theme, defaultTheme, runtimeInfo, pluginScope, windowLayoutRenderFn).invoke(this)
      }
  }
}
