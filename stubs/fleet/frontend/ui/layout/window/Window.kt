// Stands in for the absent platform package fleet.frontend.ui.layout.window: renders a window (its root node, its
// layout through the given render function) and records it in the test data registry when one is provided; the
// product and Air layouts each add one transparent node. A window asks the provided resource reader for its icon
// once and reports the image it got.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.ProvidableCompositionLocal
import fleet.compose.theme.LocalResourceReader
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
import noria.ui.ResourceReader
import noria.ui.core.WindowData
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

val LocalSkeleton = ProvidableCompositionLocal<Skeleton>("LocalSkeleton")

fun window(context: NoriaContext, window: WindowEntity, render: (NoriaContext, WindowEntity, WindowLayoutEntity) -> Unit) {
  val id = window.id ?: return
  val layout = WindowLayoutEntity.all().firstOrNull { it.window == window } ?: return
  context.slots.getOrPut("window-icon" to id) {
    val reader = context.locals[LocalResourceReader] as ResourceReader?
    suspend { reader?.read("fleet-window-icon.png") }.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
      val image = result.getOrNull()?.let { ImageIO.read(ByteArrayInputStream(it)) }
      System.err.println("window $id icon fleet-window-icon.png from ${reader?.javaClass?.simpleName}: " +
                         (image?.let { "${it.width}x${it.height} #%06X".format(it.getRGB(0, 0) and 0xFFFFFF) } ?: "none"))
    })
  }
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
  context.node.children += UiNode(window.id ?: layout.eid, "window-layout", null, true)
}

fun renderAirWindowLayout(context: NoriaContext, window: WindowEntity, layout: WindowLayoutEntity) {
  context.node.children += UiNode(window.id ?: layout.eid, "air-layout", null, true)
}
