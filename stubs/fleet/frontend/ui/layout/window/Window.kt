// Stands in for the absent platform package fleet.frontend.ui.layout.window: renders a window (its root node, its
// layout through the given render function) and records it in the test data registry when one is provided; the
// product and Air layouts each add one transparent node.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.ProvidableCompositionLocal
import fleet.dock.connectors.Skeleton
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.ui.root.localTestDataRegistry
import fleet.multiplatform.shims.ConcurrentHashMap
import noria.Cell
import noria.MutableCell
import noria.NoriaContext
import noria.ui.core.UiNode
import noria.ui.core.UiRoot
import noria.ui.core.WindowData

val LocalSkeleton = ProvidableCompositionLocal<Skeleton>("LocalSkeleton")

fun window(context: NoriaContext, window: WindowEntity, render: (NoriaContext, WindowEntity, WindowLayoutEntity) -> Unit) {
  val id = window.id ?: return
  val layout = WindowLayoutEntity.all().firstOrNull { it.window == window } ?: return
  val node = UiNode(id, "window", null, false)
  context.node.children += node
  val parent = context.node
  context.node = node
  try {
    render(context, window, layout)
  }
  finally {
    context.node = parent
  }
  @Suppress("UNCHECKED_CAST")
  (context.locals[localTestDataRegistry] as ConcurrentHashMap<Long, Cell<WindowData>>?)?.put(id, MutableCell(WindowData(UiRoot(node))))
}

fun productFrontendWindowLayoutRender(context: NoriaContext, window: WindowEntity, layout: WindowLayoutEntity) {
  context.node.children += UiNode(window.id ?: layout.eid, "fleet-layout", null, true)
}

fun renderAirWindowLayout(context: NoriaContext, window: WindowEntity, layout: WindowLayoutEntity) {
  context.node.children += UiNode(window.id ?: layout.eid, "air-layout", null, true)
}
