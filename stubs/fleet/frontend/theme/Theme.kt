// Stands in for the absent platform package fleet.frontend.theme: the default theme entity, the registered theme
// entities and the startup theme, chosen from the selected theme, the stored one or the default dark theme.
package fleet.frontend.theme

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.compose.theme.Theme
import fleet.dock.api.LocalStorage
import fleet.dock.api.SelectedThemeState
import fleet.kernel.change
import fleet.themes.DefaultTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT

class DefaultThemeEntity(eid: EID) : Entity(eid) {
  val defaultTheme: DefaultTheme by defaultThemeAttr

  companion object : EntityType.Of<DefaultThemeEntity>("DefaultTheme", ::DefaultThemeEntity) {
    val defaultThemeAttr = required<DefaultTheme>("defaultTheme")
  }
}

class ThemeEntity(eid: EID) : Entity(eid) {
  val themeId: String by themeIdAttr

  companion object : EntityType.Of<ThemeEntity>("Theme", ::ThemeEntity) {
    val themeIdAttr = required<String>("themeId")
  }
}

suspend fun loadStartupNoriaTheme(globalStorage: LocalStorage, selectedThemeState: SelectedThemeState, defaultTheme: DefaultTheme): Theme {
  val id = selectedThemeState.themeId.value ?: globalStorage["theme"] ?: defaultTheme.darkThemeId
  return Theme(id, isDark = id != defaultTheme.lightThemeId)
}

// Uses the built-in theme ids: DefaultThemeEntity is not there yet when this runs.
suspend fun registerDefaultTheme() {
  change {
    listOf(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT).forEach { id ->
      if (ThemeEntity.all().none { it.themeId == id }) ThemeEntity.new { it[ThemeEntity.themeIdAttr] = id }
    }
  }
}
