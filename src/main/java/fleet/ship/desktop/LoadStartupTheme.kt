/*
 * Resolves the startup theme by passing the global part of the context's LocalStorage, with the
 * selected-theme state and default theme, to loadStartupNoriaTheme.
 */
package fleet.ship.desktop

import fleet.compose.theme.Theme
import fleet.dock.api.LocalStorage
import fleet.dock.api.SelectedThemeState
import fleet.frontend.theme.loadStartupNoriaTheme
import fleet.themes.DefaultTheme

internal suspend fun loadStartupTheme(selectedThemeState: SelectedThemeState, defaultTheme: DefaultTheme): Theme {
  val globalLs = LocalStorage.fromContext().global
  return loadStartupNoriaTheme(globalLs, selectedThemeState, defaultTheme)
}
