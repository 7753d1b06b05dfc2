// Stands in for the absent platform package fleet.tracing.runtime: the type of a finished span, which the latency
// reporter's signature names (nothing here creates one).
package fleet.tracing.runtime

class Span
