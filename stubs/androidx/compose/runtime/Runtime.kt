// Stands in for the absent platform package androidx.compose.runtime (the UI's own fork, NoriaContext-based):
// composition locals provided on a NoriaContext, remembered values kept across frames, and the remember observer.
package androidx.compose.runtime

import noria.NoriaContext

class ProvidableCompositionLocal<T>(val name: String) {
  infix fun provides(value: T): ProvidedValue<T> = ProvidedValue(this, value)

  override fun toString(): String = name
}

class ProvidedValue<T>(val compositionLocal: ProvidableCompositionLocal<T>, val value: T)

// The values are provided while content runs; the values they shadow come back afterwards.
fun NoriaContext.CompositionLocalProvider(vararg values: ProvidedValue<*>, content: NoriaContext.() -> Unit) {
  val saved = HashMap(locals)
  values.forEach { locals[it.compositionLocal] = it.value }
  try {
    content()
  }
  finally {
    locals.clear()
    locals.putAll(saved)
  }
}

// Kept in the render loop's slots, one per calculation class, so later frames reuse the first result.
@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.remember(calculation: () -> T): T = slots.getOrPut(calculation::class) { calculation() } as T

interface RememberObserver {
  fun onRemembered()
}

object RuntimeLogger {
  val logger = Logger()

  class Logger {
    fun error(t: Throwable, message: String) {
      System.err.println("ERROR compose runtime: $message: $t")
    }
  }
}
