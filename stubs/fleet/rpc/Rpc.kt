// Stands in for the absent platform package fleet.rpc: describes a remote API by its interface.
package fleet.rpc

import kotlin.reflect.KClass

class RemoteApiDescriptor<T : Any>(val kClass: KClass<T>)

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
