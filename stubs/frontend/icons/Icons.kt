// Stands in for the absent platform package frontend.icons: the frontend resource reader, which reads from the
// classpath's resources.
package frontend.icons

import noria.ui.ResourceReader

open class FrontendResourceReader : ResourceReader {
  override suspend fun read(resourcePath: String): ByteArray? =
    FrontendResourceReader::class.java.classLoader.getResourceAsStream(resourcePath)?.use { it.readBytes() }
}
