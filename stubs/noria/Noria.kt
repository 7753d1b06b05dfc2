// Stands in for the absent platform package noria: the render context (provided locals, remembered slots and
// the UI node being built) and read-only cells.
package noria

import noria.ui.core.UiNode

class NoriaContext {
  val locals = HashMap<Any, Any?>()
  val slots = HashMap<Any, Any?>()
  var node = UiNode(0, "root", null, false)
}

interface Cell<out T> {
  val value: T
}

class MutableCell<T>(override var value: T) : Cell<T>

fun <T> Cell<T>.readNonReactive(): T = value
