/*
 * Checks how prepareSkeleton turns a comma-separated x,y,width,height,desktop string into a window
 * skeleton. It falls back to Skeleton.default() on null input or a missing or unparsable size
 * field.
 */
package fleet.ship.desktop

import fleet.dock.connectors.Position
import fleet.dock.connectors.Skeleton
import kotlin.test.Test
import kotlin.test.assertEquals

class PrepareSkeletonTest {
  @Test
  fun `all five fields give a positioned window on that desktop, which may be left out`() {
    assertEquals(Skeleton(Position("1", 200f, 50f), 80f, 100f), prepareSkeleton("200.0,50.0,80.0,100.0,1"))
    assertEquals(Skeleton(Position(null, 200f, 50f), 80f, 100f), prepareSkeleton("200.0,50.0,80.0,100.0"))
  }

  @Test
  fun `width or height missing or unparsable gives the default`() {
    assertEquals(Skeleton.default(), prepareSkeleton(null))
    assertEquals(Skeleton.default(), prepareSkeleton("200.0,50.0,80.0"))
    assertEquals(Skeleton.default(), prepareSkeleton("200.0,50.0,wide,100.0,1"))
  }

  @Test
  fun `no position without both x and y`() {
    // An empty x or y drops the position, while width and height are still used.
    assertEquals(Skeleton(null, 80f, 100f), prepareSkeleton(",50.0,80.0,100.0,1"))
    assertEquals(Skeleton(null, 80f, 100f), prepareSkeleton("200.0,,80.0,100.0"))
  }
}
