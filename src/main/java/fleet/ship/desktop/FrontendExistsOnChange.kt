/*
 * Wraps frontendExists as a ChangeScope lambda so it runs inside that scope.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

internal val frontendExistsOnChange: ChangeScope.() -> Unit = {
  frontendExists()
}
