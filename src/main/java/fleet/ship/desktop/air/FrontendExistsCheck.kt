/*
 * A stateless (ChangeScope) -> Unit callback that runs frontendExists on whatever scope it
 * receives.
 */
package fleet.ship.desktop.air

import com.jetbrains.rhizomedb.ChangeScope

import fleet.ship.desktop.frontendExists

internal object FrontendExistsCheck : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.frontendExists()
  }
}
