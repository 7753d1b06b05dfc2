/*
 * Bundles the kernel, themes, runtime info, plugin scope and window layout render function into
 * one callable that renders them into a given NoriaContext.
 */
package fleet.ship.desktop

import fleet.compose.theme.Theme
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.ui.components.withMdc
import fleet.kernel.Transactor
import fleet.kernel.plugins.PluginScope
import fleet.themes.DefaultTheme
import noria.NoriaContext

/**
 * Callable that renders WithKernelBlock with the captured arguments, wrapped in withMdc(mdc) so
 * the body runs with this mdc map.
 */
internal class LocalProvidedContent(
  private val mdc: Map<String, String>,
  private val kernel: Transactor,
  private val theme: Theme,
  private val defaultTheme: DefaultTheme,
  private val runtimeInfo: Map<String, String>?,
  private val pluginScope: PluginScope,
  private val windowLayoutRenderFn: NoriaContext.(WindowEntity, WindowLayoutEntity) -> Unit,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      withMdc(mdc) {
        // A new WithKernelBlock is built on every invocation from the stored arguments, then
        // invoked with the receiver in scope inside the withMdc block.
        WithKernelBlock(kernel, theme, defaultTheme, runtimeInfo, pluginScope, windowLayoutRenderFn).invoke(this)
      }
    }
  }
}
