package fleet.ship.desktop

import fleet.frontend.FrontendPluginsMode
import fleet.kernel.Transactor
import kotlinx.coroutines.CoroutineScope

/**
 * Runs code within the plugin installation of the workspace or of the frontend.
 *
 * [Mode.ShortCircuit] carries a common transactor; [Mode.Separate] carries none.
 */
interface PluginInstallation {
  suspend fun <T> workspacePluginInstallation(body: suspend CoroutineScope.() -> T): T
  suspend fun <T> frontendPluginInstallation(frontendPluginsMode: FrontendPluginsMode, body: suspend CoroutineScope.() -> T): T

  /**
   * Mode is sealed, so a when over it needs only these two branches and no else.
   */
  sealed interface Mode {
    data class ShortCircuit(val commonTransactor: Transactor) : Mode

    data object Separate : Mode
  }
}
