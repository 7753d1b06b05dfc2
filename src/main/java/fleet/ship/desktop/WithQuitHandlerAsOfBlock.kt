/*
 * Block for asOf that yields the quit handler's result, taken from quitHandler.result() while asOf
 * runs it.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import fleet.frontend.ui.QuitHandler
import noria.windowManagement.extensions.QuitHandlerResult

internal class WithQuitHandlerAsOfBlock(
  private val quitHandler: QuitHandler,
) : (DbContext<DB>) -> QuitHandlerResult {
  override fun invoke(dbContext: DbContext<DB>): QuitHandlerResult = quitHandler.result()
}
