// Stands in for the absent platform package fleet.frontend.layout: windows, their layouts, tabs and tab groups,
// the window layout initializers, and reads over them.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.fs.FsAddress
import fleet.frontend.navigation.ViewEntity
import noria.windowManagement.api.WindowManager

class WindowEntity(eid: EID) : Entity(eid) {
  val id: Long? by idAttr
  val lastFocused: Long by lastFocusedAttr

  companion object : EntityType.Of<WindowEntity>("Window", ::WindowEntity) {
    val idAttr = optional<Long>("id")
    val lastFocusedAttr = required<Long>("lastFocused")
  }
}

class WindowLayoutEntity(eid: EID) : Entity(eid) {
  val window: WindowEntity by windowAttr

  companion object : EntityType.Of<WindowLayoutEntity>("WindowLayout", ::WindowLayoutEntity) {
    val windowAttr = required<WindowEntity>("window")
  }
}

fun interface WindowLayoutInitializer {
  fun initialize(window: WindowEntity)
}

class WindowLayoutInitializerEntity(eid: EID) : Entity(eid) {
  val mainWindowInitializer: WindowLayoutInitializer by mainWindowInitializerAttr

  companion object : EntityType.Of<WindowLayoutInitializerEntity>("WindowLayoutInitializer", ::WindowLayoutInitializerEntity) {
    val mainWindowInitializerAttr = required<WindowLayoutInitializer>("mainWindowInitializer")
    val auxiliaryWindowInitializerAttr = required<WindowLayoutInitializer>("auxiliaryWindowInitializer")
    val welcomeScreenWindowInitializerAttr = required<WindowLayoutInitializer>("welcomeScreenWindowInitializer")
  }
}

class TabGroupEntity(eid: EID) : Entity(eid) {
  val window: WindowEntity? by windowAttr

  companion object : EntityType.Of<TabGroupEntity>("TabGroup", ::TabGroupEntity) {
    val windowAttr = optional<WindowEntity>("window")
  }
}

class TabEntity(eid: EID) : Entity(eid) {
  val view: ViewEntity by viewAttr

  companion object : EntityType.Of<TabEntity>("Tab", ::TabEntity) {
    val viewAttr = required<ViewEntity>("view")
    val tabGroupAttr = optional<TabGroupEntity>("tabGroup")
  }
}

val TabEntity.tabGroup: TabGroupEntity? get() = this[TabEntity.tabGroupAttr]

fun ViewEntity.tab(): TabEntity? = TabEntity.all().firstOrNull { it.view == this }

fun ViewEntity.fileAddress(): FsAddress? = this[ViewEntity.fileAddressAttr]

fun lastFocusedWindowOrNull(): WindowEntity? = WindowEntity.all().maxByOrNull { it.lastFocused }

fun WindowEntity.bringWindowToFront(windowManager: WindowManager) = windowManager.bringToFront(id!!)

// Runs inside a change: gives the window a layout if it has none.
fun initFleetWindowLayout(window: WindowEntity) {
  if (WindowLayoutEntity.all().none { it.window == window }) {
    WindowLayoutEntity.new { it[WindowLayoutEntity.windowAttr] = window }
  }
}
