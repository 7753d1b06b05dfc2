/*
 * Adapts InitAppEntitiesBlock to a function of the ChangeScope, running it inside a tracing span
 * named "init app entities".
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.reporting.shared.tracing.span

internal class InitAppEntitiesChange(
  private val initAppEntities: (ChangeScope) -> Unit,
  private val isRemote: Boolean,
  private val shipParams: Any?,
) : Function1<ChangeScope, Unit> {
  override fun invoke(scope: ChangeScope) {
      span("init app entities") {
          InitAppEntitiesBlock(initAppEntities, scope, isRemote, shipParams).invoke()
      }
  }
}
