// Stands in for the absent platform package fleet.frontend.fus: workspace analytics that record events tagged with
// the workspace id, and the workspace lifecycle events, logged around a body.
package fleet.frontend.fus

import fleet.api.WorkspaceId
import fleet.compose.theme.Analytics
import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CopyOnWriteArrayList

class FleetWorkspaceAnalytics(val mainFusApi: FusApi, val workspaceId: WorkspaceId) : Analytics {
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  override fun logEvent(id: String, data: Map<String, Any?>) {
    if (mainFusApi.reportingEnabled) events += id to data + ("workspaceId" to workspaceId.uid.id)
  }
}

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
