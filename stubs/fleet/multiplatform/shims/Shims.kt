// Stands in for the absent platform package fleet.multiplatform.shims: JVM aliases of the
// concurrent collections and atomics.
package fleet.multiplatform.shims

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
