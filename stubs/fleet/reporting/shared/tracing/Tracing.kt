// Stands in for the absent platform package fleet.reporting.shared.tracing: named spans that just
// run their block (no trace is recorded).
package fleet.reporting.shared.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

inline fun <T> span(name: String, block: () -> T): T = block()

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
