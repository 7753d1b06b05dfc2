// Stands in for the absent platform package fleet.frontend.ui: the frontend UI plugin, the quit handler (which
// quits the dock) and the text matcher made from a name matcher.
package fleet.frontend.ui

import com.intellij.psi.codeStyle.MinusculeMatcher
import fleet.compose.theme.text.TextMatcher
import fleet.dock.api.DockExit
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import noria.windowManagement.extensions.QuitHandlerResult

class FrontendUiPlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = FrontendUiPlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {}
}

class QuitHandler(private val dockExit: DockExit) {
  fun result(): QuitHandlerResult {
    dockExit.quit(0)
    return QuitHandlerResult.Proceed
  }
}

fun MinusculeMatcher.toMatcher(): TextMatcher = TextMatcher { matches(it) }
