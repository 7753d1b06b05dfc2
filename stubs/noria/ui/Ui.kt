// Stands in for the absent platform package noria.ui: the resource reader interface.
package noria.ui

interface ResourceReader {
  suspend fun read(resourcePath: String): ByteArray?
}
