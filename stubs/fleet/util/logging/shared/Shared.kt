// Stands in for the absent platform package fleet.util.logging.shared: builds the logging context
// (ship and workspace ids) for workspace and frontend coroutines.
package fleet.util.logging.shared

import fleet.util.logging.LoggingContextContextElement
import kotlin.coroutines.CoroutineContext

object FleetMDC {
  fun forWorkspace(shipId: String, workspaceId: String): CoroutineContext =
    LoggingContextContextElement(mapOf("shipId" to shipId, "workspaceId" to workspaceId))

  fun forFrontend(shipId: String, workspaceId: String): CoroutineContext =
    LoggingContextContextElement(mapOf("shipId" to shipId, "workspaceId" to workspaceId))
}
