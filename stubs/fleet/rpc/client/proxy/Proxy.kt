// Stands in for the absent platform package fleet.rpc.client.proxy: service proxies. A proxy hands
// out the service that the connected in-process endpoint registered under route/serviceId; where
// there is none, it hands out a stand-in whose calls fail with UnsupportedOperationException.
package fleet.rpc.client.proxy

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.LocalEndpoint
import kotlinx.coroutines.currentCoroutineContext
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface ServiceProxy {
  fun <T : Any> proxy(descriptor: RemoteApiDescriptor<T>, route: String, serviceId: String): T
}

class EndpointServiceProxy(private val endpoint: LocalEndpoint?, private val where: String) : ServiceProxy {
  override fun <T : Any> proxy(descriptor: RemoteApiDescriptor<T>, route: String, serviceId: String): T {
    val service = endpoint?.services?.get("$route/$serviceId")
    val cls = descriptor.kClass.java
    if (cls.isInstance(service)) return cls.cast(service)
    return cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls), Unreachable("$route/$serviceId at $where")))
  }
}

private class Unreachable(val what: String) : InvocationHandler {
  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
    "toString" -> "unreachable $what"
    "hashCode" -> System.identityHashCode(proxy)
    "equals" -> proxy === args?.firstOrNull()
    else -> throw UnsupportedOperationException("no $what in this process (${method.name})")
  }
}

class ServiceProxyElement(val proxy: ServiceProxy) : AbstractCoroutineContextElement(ServiceProxyElement) {
  companion object Key : CoroutineContext.Key<ServiceProxyElement>
}

fun ServiceProxy.asContextElement(): CoroutineContext.Element = ServiceProxyElement(this)

private val localServiceProxy: ServiceProxy = EndpointServiceProxy(null, "this process")

/** The context's proxy, else a process-wide one with no remote end (the short-circuit path). */
suspend fun requireServiceProxy(): ServiceProxy = currentCoroutineContext()[ServiceProxyElement]?.proxy ?: localServiceProxy
