package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.frontend.user.updateUserEntityFromSettings
import fleet.kernel.sagaScope
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.core.FlowScope
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Bundles the inputs for one frontend start-up; calling the instance inside a coroutine scope runs
 * the whole sequence below.
 */
internal class FrontendKernelViewSetup(
  private val shipBundle: ShipBundle,
  private val failFast: Boolean,
  private val userId: UserId,
  private val body: suspend CoroutineScope.() -> Unit,
) {
  suspend operator fun CoroutineScope.invoke() {
    withSupervisor { frontendRpcScope ->
      withContext(FlowScope(frontendRpcScope)) {
        // Inside shipScope the order is fixed: user set-up first, then the storage wait, then
        // body.
        withCoroutineScope { shipScope ->
          spannedScope("load frontend ship") {
            // The "load frontend ship" span covers only user set-up, not the storage wait or body.
            setUpFrontendUser(
              shipBundle = shipBundle,
              shipScope = shipScope,
              failFast = failFast,
              userId = userId,
            )
          }

          val timeout = 10.toDuration(DurationUnit.SECONDS)
          // withTimeoutOrNull yields null once 10 seconds pass, so checkNotNull fails with
          // IllegalStateException instead of waiting indefinitely for storage.
          checkNotNull(withTimeoutOrNull(timeout) {
            awaitStorageSnapshotReady()
          }) { "Workspace storage hasn't been loaded in $timeout. Something it terribly wrong." }

          sagaScope {
            // The settings update is launched beside body rather than awaited, so body starts
            // without waiting for it.
            launch {
              updateUserEntityFromSettings(userId)
            }.use {
              body()
            }
          }
        }
      }
    }
  }
}
