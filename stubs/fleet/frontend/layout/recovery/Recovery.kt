// Stands in for the absent platform package fleet.frontend.layout.recovery: layout recovery, which makes sure a
// window exists and every window has a layout before the block runs, and the startup activity release marker.
package fleet.frontend.layout.recovery

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.layout.WindowLayoutInitializerEntity
import fleet.frontend.layout.initFleetWindowLayout
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class StartupActivityReleaseScheduledEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<StartupActivityReleaseScheduledEntity>("StartupActivityReleaseScheduled", ::StartupActivityReleaseScheduledEntity)
}

private suspend fun recoverLayout() = change {
  if (WindowEntity.all().isEmpty()) {
    WindowEntity.new {
      it[WindowEntity.idAttr] = 1L
      it[WindowEntity.lastFocusedAttr] = System.currentTimeMillis()
    }
  }
  val initializer = WindowLayoutInitializerEntity.singleOrNull()
  WindowEntity.all().filter { window -> WindowLayoutEntity.all().none { it.window == window } }.forEach { window ->
    if (initializer != null) initializer.mainWindowInitializer.initialize(window) else initFleetWindowLayout(window)
  }
}

suspend fun withFleetLayoutRecovery(block: suspend CoroutineScope.() -> Unit) {
  recoverLayout()
  coroutineScope(block)
}

suspend fun withAirLayoutRecovery(block: suspend CoroutineScope.() -> Unit) {
  recoverLayout()
  coroutineScope(block)
}
