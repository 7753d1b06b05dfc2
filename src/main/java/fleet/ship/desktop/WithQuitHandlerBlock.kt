/*
 * Computes the quit handler result against the transactor's last known DB: getLastKnownDb supplies
 * that DB, and asOf runs WithQuitHandlerAsOfBlock on it.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.asOf
import fleet.frontend.ui.QuitHandler
import fleet.kernel.Transactor
import fleet.kernel.getLastKnownDb
import noria.windowManagement.extensions.QuitHandlerResult

internal class WithQuitHandlerBlock(
  private val transactor: Transactor,
  private val quitHandler: QuitHandler,
) : () -> QuitHandlerResult {
  override fun invoke(): QuitHandlerResult =
    getLastKnownDb(transactor).asOf(
      WithQuitHandlerAsOfBlock(quitHandler)
    )
}
