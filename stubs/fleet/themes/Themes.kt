// Stands in for the absent platform package fleet.themes: the default dark/light theme pair.
package fleet.themes

const val THEME_DEFAULT_DARK: String = "default-dark"
const val THEME_DEFAULT_LIGHT: String = "default-light"

data class DefaultTheme(val darkThemeId: String, val lightThemeId: String)
