// Stands in for the absent platform package noria.windowManagement.api: the window manager context element, which
// keeps the quit handlers and the front window.
package noria.windowManagement.api

import noria.windowManagement.extensions.QuitHandlerResult
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface FileManager

class WindowManager(val fileManager: FileManager = object : FileManager {}) : AbstractCoroutineContextElement(WindowManager) {
  companion object Key : CoroutineContext.Key<WindowManager>

  @Volatile
  var frontWindowId: Long? = null
    private set

  internal val quitHandlers = ConcurrentHashMap<String, () -> QuitHandlerResult>()

  fun bringToFront(windowId: Long) {
    frontWindowId = windowId
  }
}
