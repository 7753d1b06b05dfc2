// Stands in for the absent platform package fleet.frontend.fus: the workspace analytics handle (its FUS API and
// workspace id; nothing here logs through it), and the workspace lifecycle events, logged around a body.
package fleet.frontend.fus

import fleet.api.WorkspaceId
import fleet.compose.theme.Analytics
import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class FleetWorkspaceAnalytics(val mainFusApi: FusApi, val workspaceId: WorkspaceId) : Analytics

object ShipLifecycleReports {
  private val logger = KLoggers.logger(ShipLifecycleReports::class)

  suspend fun <T> workspaceLifecycleEvents(workspaceId: String, fusApi: FusApi, hasPaths: Boolean = false, body: suspend CoroutineScope.() -> T): T {
    val start = System.currentTimeMillis()
    logger.info { "workspace $workspaceId opened (hasPaths=$hasPaths, ${fusApi.kind})" }
    try {
      return coroutineScope(body)
    }
    finally {
      logger.info { "workspace $workspaceId closed after ${System.currentTimeMillis() - start} ms" }
    }
  }
}
