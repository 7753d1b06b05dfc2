/*
 * Builds the frontend UI for a Noria context inside withKernel with the given transactor. The root
 * call gets the theme, the default theme, the optional runtime info and the plugin scope. Each
 * window entity that root hands to its lambda is rendered by window with the layout render
 * function.
 */
package fleet.ship.desktop

import fleet.compose.theme.Theme
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.ui.db.withKernel
import fleet.frontend.ui.layout.window.window
import fleet.frontend.ui.root.root
import fleet.kernel.Transactor
import fleet.kernel.plugins.PluginScope
import fleet.themes.DefaultTheme
import noria.NoriaContext

internal class WithKernelBlock(
  private val kernel: Transactor,
  private val theme: Theme,
  private val defaultTheme: DefaultTheme,
  private val runtimeInfo: Map<String, String>?,
  private val pluginScope: PluginScope,
  private val windowLayoutRenderFn: (NoriaContext, WindowEntity, WindowLayoutEntity) -> Unit,
) : Function1<NoriaContext, Unit> {
  override fun invoke(context: NoriaContext) = withKernel(context, kernel) {
    // The receiver here is the context given by withKernel, not the context passed to invoke.
    root(this, theme, defaultTheme, runtimeInfo, pluginScope) { windowEntity: WindowEntity ->
      window(this, windowEntity, windowLayoutRenderFn)
    }
  }
}
