// Stands in for the absent platform package fleet.supervisor.impl.welcomescreen: the supervisor's
// welcome window view, rendered as one node of the window's UI tree.
package fleet.supervisor.impl.welcomescreen

import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import noria.NoriaContext
import noria.ui.core.UiNode

fun SupervisorWindowView(context: NoriaContext, window: WindowEntity, layout: WindowLayoutEntity) {
  context.node.children += UiNode(window.id ?: layout.eid, "supervisor-welcome", null, false)
}
