// Stands in for the absent platform package noria.windowManagement.extensions: quit handler registration and the
// window manager read from a coroutine context.
package noria.windowManagement.extensions

import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager
import kotlin.coroutines.CoroutineContext

enum class QuitHandlerResult { Proceed }

val CoroutineContext.windowManager: WindowManager
  get() = this[WindowManager] ?: throw IllegalStateException("no WindowManager in the coroutine context")

val CoroutineContext.fileManager: FileManager
  get() = windowManager.fileManager

fun WindowManager.putQuitHandler(key: String, handler: () -> QuitHandlerResult) {
  quitHandlers[key] = handler
}

fun WindowManager.removeQuitHandler(key: String) {
  quitHandlers.remove(key)
}
