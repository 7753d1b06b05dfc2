package fleet.ship.desktop

import fleet.dock.connectors.Position
import fleet.dock.connectors.Skeleton

internal fun prepareSkeleton(dockProvidedSkeletonProperty: String?): Skeleton {
  val dockProvidedSkeletonData = dockProvidedSkeletonProperty?.split(",")
  // Example: 200.0,50.0,80.0,100.0,1
  val dockProvidedX = dockProvidedSkeletonData?.getOrNull(0)?.toFloatOrNull()
  val dockProvidedY = dockProvidedSkeletonData?.getOrNull(1)?.toFloatOrNull()
  val dockProvidedWidth = dockProvidedSkeletonData?.getOrNull(2)?.toFloatOrNull()
  val dockProvidedHeight = dockProvidedSkeletonData?.getOrNull(3)?.toFloatOrNull()
  val dockProvidedDesktop = dockProvidedSkeletonData?.getOrNull(4)
  // Width and height must both parse, or the default is used. A position needs both x and y; the
  // fifth field is passed unparsed and may be null.
  return if (dockProvidedWidth != null && dockProvidedHeight != null) {
    val dockProvidedWindow = if (dockProvidedX != null && dockProvidedY != null) {
      Position(dockProvidedDesktop, dockProvidedX, dockProvidedY)
    }
    else null
    Skeleton(dockProvidedWindow, dockProvidedWidth, dockProvidedHeight)
  }
  else null ?: Skeleton.default()
}
