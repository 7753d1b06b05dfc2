// Stands in for the absent platform package fleet.net: the HTTP access a launcher finds in its
// coroutine context. There is no HTTP stack here: engine and client are named handles, and the
// transports connect in-process (see fleet.rpc.core).
package fleet.net

import kotlin.coroutines.CoroutineContext

interface HttpClientApi : CoroutineContext.Element {
  fun httpClientEngine(): Any
  fun httpClient(): Any
  override val key: CoroutineContext.Key<*> get() = Key

  companion object Key : CoroutineContext.Key<HttpClientApi>
}

/** The HttpClientApi a harness puts into the launcher's context. */
class InProcessHttpClientApi(private val name: String = "in-process") : HttpClientApi {
  override fun httpClientEngine(): Any = "$name engine"
  override fun httpClient(): Any = "$name client"
}
