// Stands in for the absent platform package fleet.util.logging: a plain logger that prints
// "LEVEL name: message" to stderr, and the coroutine element that carries the logging context.
package fleet.util.logging

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

interface KLogger {
  fun debug(msg: String)
  fun info(msg: String)
  fun warn(msg: String)
  fun error(msg: String)
  fun debug(msg: () -> Any?) = debug(msg().toString())
  fun info(msg: () -> Any?) = info(msg().toString())
  fun warn(msg: () -> Any?) = warn(msg().toString())
  fun error(msg: () -> Any?) = error(msg().toString())
}

private class StderrLogger(private val name: String) : KLogger {
  private fun print(level: String, msg: String) = System.err.println("$level $name: $msg")
  override fun debug(msg: String) = print("DEBUG", msg)
  override fun info(msg: String) = print("INFO", msg)
  override fun warn(msg: String) = print("WARN", msg)
  override fun error(msg: String) = print("ERROR", msg)
}

object KLoggers {
  fun logger(cls: KClass<*>): KLogger = StderrLogger(cls.qualifiedName ?: cls.toString())
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)

class LoggingContextContextElement(val contextMap: Map<String, String>) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<LoggingContextContextElement>
}
