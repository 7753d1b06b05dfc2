/*
 * Sets up app entities within one change: the caller's initializer, the local document API, a
 * local settings watch, then a host user when none exists yet.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.frontend.document.localDocumentApiExt
import fleet.frontend.fsd.watchLocalSettings
import fleet.frontend.user.HostUserEntity
import fleet.frontend.user.initHostUser

internal class InitAppEntitiesBlock(
  private val initAppEntities: (ChangeScope) -> Unit,
  private val change: ChangeScope,
  private val isRemote: Boolean,
  private val shipParams: Any?,
) : Function0<Unit> {
  override fun invoke() {
      initAppEntities(change)

      localDocumentApiExt(change)

      change.watchLocalSettings()
      if (HostUserEntity.all().isEmpty()) {
          if (isRemote) {
              val remoteWorkspace = shipParams as? ConnectToRemoteWorkspace
              // Remote sessions get a host user only for an ad hoc ConnectToRemoteWorkspace; other
              // or null params return early.
              if (remoteWorkspace?.isAdHoc() != true) {
                  return
              }
          }
          initHostUser(change)
      }
  }
}
