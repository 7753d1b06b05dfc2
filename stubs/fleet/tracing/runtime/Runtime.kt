// Stands in for the absent platform package fleet.tracing.runtime: a finished span's data.
package fleet.tracing.runtime

data class Span(val name: String, val startNanos: Long, val endNanos: Long)
