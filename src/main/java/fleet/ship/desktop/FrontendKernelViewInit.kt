/*
 * Change-scope callback that initializes the workspace clock, but only when the scope's
 * defaultPart is 1.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.rebase.initWorkspaceClock

internal object FrontendKernelViewInit : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    with(scope) {
      // require throws IllegalArgumentException otherwise, so the clock is never initialized.
      require(defaultPart == 1) {
        "withFrontendKernelView was launched not from within common kernel context"
      }
      initWorkspaceClock()
    }
  }
}
