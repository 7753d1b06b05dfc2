// Stands in for the absent platform package fleet.util.async: resources (a producer that hands a
// value to a consumer and releases it afterwards) and small structured-concurrency helpers.
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/** The token a resource consumer returns. */
object Consumed

interface Resource<out T> {
  suspend fun <U> use(body: suspend CoroutineScope.(T) -> U): U
}

fun <T> resource(producer: suspend CoroutineScope.(cc: suspend (T) -> Consumed) -> Consumed): Resource<T> =
  object : Resource<T> {
    override suspend fun <U> use(body: suspend CoroutineScope.(T) -> U): U = coroutineScope {
      var result: Result<U>? = null
      producer { t ->
        result = Result.success(body(this, t))
        Consumed
      }
      checkNotNull(result) { "resource producer returned without handing out its value" }.getOrThrow()
    }
  }

/** The producer runs in a child coroutine; the consumer gets a Deferred of its value at once. */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = resource { cc ->
  val value = CompletableDeferred<T>()
  val release = CompletableDeferred<Unit>()
  val producerJob = launch {
    try {
      this@async.use { t ->
        value.complete(t)
        release.await()
      }
      if (!value.isCompleted) value.completeExceptionally(IllegalStateException("resource produced no value"))
    } catch (t: Throwable) {
      value.completeExceptionally(t)
      throw t
    }
  }
  try {
    cc(value)
  } finally {
    release.complete(Unit)
    // a producer that never handed out its value would wait for ever: the consumer is gone
    if (!value.isCompleted) producerJob.cancel()
    withContext(NonCancellable) { producerJob.join() }
  }
}

/** The producer runs under [context]; the consumer keeps the caller's context. */
fun <T> Resource<T>.onContext(context: CoroutineContext): Resource<T> = resource { cc ->
  val outer = coroutineContext.minusKey(Job)
  withContext(context) {
    this@onContext.use { t -> withContext(outer) { cc(t) } }
  }
}

/** Runs [block], then cancels the job and waits for it. */
suspend fun <T> Job.use(block: suspend CoroutineScope.(Job) -> T): T = coroutineScope {
  try {
    block(this, this@use)
  } finally {
    withContext(NonCancellable) { this@use.cancelAndJoin() }
  }
}

fun CoroutineContext.coroutineNameAppended(name: String): CoroutineContext =
  CoroutineName(this[CoroutineName]?.let { "${it.name} > " }.orEmpty() + name)

/** Runs [body] with a child scope that is cancelled when the body ends. */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T = withChildScope(::Job, body)

/** Like [withCoroutineScope], with a supervisor child scope whose children fail on their own. */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = withChildScope(::SupervisorJob, body)

private suspend fun <T> withChildScope(job: (Job?) -> Job, body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val child = CoroutineScope(coroutineContext + job(coroutineContext[Job]))
  try {
    body(this, child)
  } finally {
    child.cancel()
  }
}
