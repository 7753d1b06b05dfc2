// Stands in for the absent platform package fleet.frontend.ui.root: the root of the frontend UI, which provides the
// theme and renders each window in id order, and the root composition locals.
package fleet.frontend.ui.root

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import fleet.compose.theme.LocalTheme
import fleet.compose.theme.Theme
import fleet.dock.api.SelectedThemeState
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import fleet.multiplatform.shims.AtomicRef
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.themes.DefaultTheme
import noria.Cell
import noria.NoriaContext
import noria.ui.core.WindowData

val LocalSelectedThemeState = ProvidableCompositionLocal<SelectedThemeState>("LocalSelectedThemeState")

val LocalWindowIdToReuse = ProvidableCompositionLocal<AtomicRef<Long?>>("LocalWindowIdToReuse")

val localTestDataRegistry = ProvidableCompositionLocal<ConcurrentHashMap<Long, Cell<WindowData>>>("localTestDataRegistry")

fun root(
  context: NoriaContext,
  theme: Theme,
  defaultTheme: DefaultTheme,
  runtimeInfo: Map<String, String>?,
  pluginScope: PluginScope,
  content: NoriaContext.(WindowEntity) -> Unit,
) {
  context.CompositionLocalProvider(LocalTheme provides theme) {
    WindowEntity.all().sortedBy { it.id ?: Long.MAX_VALUE }.forEach { content(it) }
  }
}
