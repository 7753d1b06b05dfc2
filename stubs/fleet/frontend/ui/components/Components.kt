// Stands in for the absent platform package fleet.frontend.ui.components: runs a render body with a logging MDC map.
package fleet.frontend.ui.components

import noria.NoriaContext

private val currentMdc = ThreadLocal<Map<String, String>>()

fun NoriaContext.withMdc(mdc: Map<String, String>, body: NoriaContext.() -> Unit) {
  val previous = currentMdc.get()
  currentMdc.set(mdc)
  try {
    body()
  }
  finally {
    currentMdc.set(previous)
  }
}
