/*
 * Turns the render loop's frame stream into a stream of plain frame numbers. Nothing is read from
 * the source until collect is called.
 */
package fleet.ship.desktop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import noria.ui.loop.RenderLoop

// Maps each rendered frame to its frame number.
internal class FramesFlowMapped(private val source: Flow<RenderLoop.FrameInfo>) : Flow<Long> {
  override suspend fun collect(collector: FlowCollector<Long>) {
    // Each frame is forwarded at once, in source order, so the collector sees every frame number
    // the source emits.
    source.collect { v: RenderLoop.FrameInfo ->
      collector.emit(v.frameNumber)
    }
  }

}
