// Stands in for the absent platform package fleet.frontend.auth: the client's authorization token flow, which
// emits the token found in the collecting coroutine's context.
package fleet.frontend.auth

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AuthToken(val token: String) : AbstractCoroutineContextElement(AuthToken) {
  companion object Key : CoroutineContext.Key<AuthToken>
}

fun clientAuthorizationFlow(): Flow<String> = flow {
  currentCoroutineContext()[AuthToken]?.let { emit(it.token) }
}
