// Stands in for the absent platform package noria.ui.loop: a render loop that calls render about every 16 ms on a
// fresh root node and emits the frame number of each rendered frame.
package noria.ui.loop

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import noria.NoriaContext
import noria.ui.core.UiNode
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class RenderLoop(private val job: Job, val framesFlow: Flow<FrameInfo>) : AbstractCoroutineContextElement(RenderLoop) {
  companion object Key : CoroutineContext.Key<RenderLoop>

  data class FrameInfo(val frameNumber: Long)

  suspend fun stopAndJoin() = job.cancelAndJoin()
}

suspend fun <T> withRenderLoopAndFrameClock(render: (NoriaContext) -> Unit, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val frames = MutableSharedFlow<RenderLoop.FrameInfo>(extraBufferCapacity = 64)
  val context = NoriaContext()
  val job = launch {
    var lastError: String? = null
    var frameNumber = 0L
    while (true) {
      context.node = UiNode(0, "root", null, false)
      context.locals.clear()
      try {
        render(context)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        // a failing frame is reported once and rendering goes on
        if (e.toString() != lastError) System.err.println("ERROR render loop: frame ${frameNumber + 1} failed: $e")
        lastError = e.toString()
      }
      frames.emit(RenderLoop.FrameInfo(++frameNumber))
      delay(16)
    }
  }
  try {
    withContext(RenderLoop(job, frames)) { body() }
  }
  finally {
    job.cancelAndJoin()
  }
}
