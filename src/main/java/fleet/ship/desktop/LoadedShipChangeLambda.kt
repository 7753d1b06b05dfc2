/*
 * Loads a ship bundle, limited to the frontend layers, within one database change, then optionally
 * stores parsed local settings in that same change.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.bundles.frontendLayers
import fleet.common.plugins.loadShip
import fleet.common.settings.ParsingResult
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.updateSettingsForFileAddress
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.toShipLayerSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.serialization.json.JsonElement

internal fun loadedShipChangeLambda(
  change: ChangeScope,
  shipBundle: ShipBundle,
  scope: CoroutineScope,
  withCoroutineScope: CoroutineScope,
  failFast: Boolean,
  parsedLocalSettings: Map<String, JsonElement>?,
) {
  // The ship's lifetime is bound to the job of scope, but its coroutine context comes from
  // withCoroutineScope, so the two scopes can differ.
  change.loadShip(
           shipBundle = shipBundle,
           shipLayerSelectors = frontendLayers.map { it.toShipLayerSelector() }.toSet(),
           shipLifetime = scope.coroutineContext.job,
           shipContext = withCoroutineScope.coroutineContext,
           failFast)

  // When the settings are null, the change only loads the ship; otherwise the map is recorded for
  // the Local location as a successful parse.
  parsedLocalSettings?.let {
    change.updateSettingsForFileAddress(SettingsFileLocation.Local,
                                        ParsingResult.Success(it))
  }
}
