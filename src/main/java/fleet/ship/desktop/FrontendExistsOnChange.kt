package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

/**
 * Wraps frontendExists as a lambda taking ChangeScope as receiver.
 */
private val frontendExistsOnChange: ChangeScope.() -> Unit = {
  frontendExists(this)
}
