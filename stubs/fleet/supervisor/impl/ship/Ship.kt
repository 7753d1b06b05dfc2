// Stands in for the absent platform package fleet.supervisor.impl.ship: the supervisor ship built on a
// frontend ship (it lists the dock's recent ships and forwards every other command), and the worker that
// publishes the local file-system daemon as a remote one while it runs.
package fleet.supervisor.impl.ship

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.api.RecentShips
import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.dock.connectors.LocalSettings
import fleet.kernel.change
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.themes.DefaultTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class RemoteFsdEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<RemoteFsdEntity>("RemoteFsd", ::RemoteFsdEntity) {
    val clientAttr = required<String>("client")
    val activeAttr = required<Boolean>("active")
  }
}

/** Publishes the local fsd as a remote one until cancelled, then marks it inactive. */
suspend fun remoteFsdWorker(httpClientApi: HttpClientApi) {
  val entity = change {
    RemoteFsdEntity.new {
      it[RemoteFsdEntity.clientAttr] = httpClientApi.httpClient().toString()
      it[RemoteFsdEntity.activeAttr] = true
    }
  }
  try {
    awaitCancellation()
  }
  finally {
    withContext(NonCancellable) { change { entity[RemoteFsdEntity.activeAttr] = false } }
  }
}

suspend fun withSupervisorShip(
  frontendShip: Ship,
  defaultTheme: DefaultTheme,
  localSettings: Deferred<LocalSettings>,
  fusApi: FusApi,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  val recentShips = currentCoroutineContext()[RecentShips]
  val supervisor = object : Ship {
    override fun perform(command: String, params: Map<String, Any>): Deferred<Any?> = when (command) {
      "listShips" -> CompletableDeferred(recentShips?.state?.value?.values?.toList().orEmpty())
      else -> frontendShip.perform(command, params)
    }

    override val state: StateFlow<ShipState> get() = frontendShip.state
    override val meta: Map<String, Any?> get() = frontendShip.meta
  }
  coroutineScope { body(supervisor) }
}
