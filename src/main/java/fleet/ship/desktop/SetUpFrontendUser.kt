/*
 * Sets up the frontend user for a ship. It first reads captured local settings and the user name
 * outside any change. Then, in one non-blocking change, it loads the ship's frontend layers,
 * applies the local settings and creates a current-user entity that points to a new user. That new
 * entity is returned.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.EidGen
import fleet.api.UserId
import fleet.bundles.frontendLayers
import fleet.common.plugins.loadShip
import fleet.common.settings.ParsingResult
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.updateSettingsForFileAddress
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.toShipLayerSelector
import fleet.frontend.user.CurrentUserEntity
import fleet.frontend.user.createUserEntity
import fleet.frontend.user.userNameFromSettingsOrDefault
import fleet.kernel.hackyNonBlockingChange
import fleet.rpc.client.ClientId
import fleet.ship.capturedLocalSettings
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.serialization.json.Json

internal suspend fun CoroutineScope.setUpFrontendUser(
  shipBundle: ShipBundle, shipScope: CoroutineScope, failFast: Boolean,
  userId: UserId,
): CurrentUserEntity {
  // Local settings whose values fail to parse as JSON are skipped.
  val localSettings = capturedLocalSettings()?.map?.run {
    mapNotNull {
      // return@mapNotNull exits only this entry's lambda, so that key is dropped instead of the
      // whole map.
      it.key to (runCatching { Json.parseToJsonElement(it.value) }.getOrNull() ?: return@mapNotNull null)
    }.toMap()
  }
  val name = userNameFromSettingsOrDefault()
  return hackyNonBlockingChange {
    // toSet removes duplicate layer selectors; loading is bound to shipScope's job and context
    // rather than the receiver scope's.
    loadShip(shipBundle, frontendLayers.map { it.toShipLayerSelector() }.toSet(), shipScope.coroutineContext.job, shipScope.coroutineContext, failFast)
    if (localSettings != null) {
      updateSettingsForFileAddress(SettingsFileLocation.Local, ParsingResult.Success(localSettings))
    }
    DbContext.threadBound.ensureMutable {
      // Each call creates a new user entity with a random ClientId and a freshly generated EID.
      val userEntity = createUserEntity(userId, ClientId(UID.random()), EidGen.freshEID(2), name)
      new(CurrentUserEntity) {
        it[CurrentUserEntity.userAttr] = userEntity
        it[CurrentUserEntity.probeAttr] = 0
      }
    }
  }
}
