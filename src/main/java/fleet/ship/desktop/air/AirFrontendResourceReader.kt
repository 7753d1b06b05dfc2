package fleet.ship.desktop.air

import frontend.icons.FrontendResourceReader
import noria.ui.ResourceReader

/**
 * Resource reader that reuses all frontend resources and overrides the names of a few brand-related ones.
 */
class AirFrontendResourceReader : ResourceReader {
  private val reader = FrontendResourceReader()

  override suspend fun read(resourcePath: String): ByteArray? {
    // Only these two brand file names are remapped; every other path is passed through unchanged.
    val path = when (resourcePath) {
      "fleet-window-icon.png" -> "air-window-icon.png"
      "fleet-header-logo.png" -> "air-header-logo.png"
      else -> resourcePath
    }
    return reader.read(path)
  }
}
