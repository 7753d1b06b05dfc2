package fleet.ship.desktop

import fleet.dock.connectors.frameCollectorKey
import fleet.preferences.isFleetTestMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import noria.ui.loop.RenderLoop

// In test mode, forwards frame numbers of the render loop to the frame collector found in the context.
internal class FramesCollectingBlock : (suspend (CoroutineScope) -> Unit) {
  override suspend fun invoke(scope: CoroutineScope) {
    // Without test mode or a collector, returns at once without collecting.
    if (isFleetTestMode()) {
      val collector: FlowCollector<Long>? = scope.coroutineContext[frameCollectorKey]?.value
      if (collector != null) {
        // Throws if no RenderLoop is in the context. Suspends while frames flow.
        val frames: Flow<Long> = FramesFlowMapped(scope.coroutineContext[RenderLoop]!!.framesFlow)
        return frames.collect(collector)
      }
    }
  }

}
