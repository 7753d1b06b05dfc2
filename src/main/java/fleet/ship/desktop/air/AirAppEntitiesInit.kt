package fleet.ship.desktop.air

import com.jetbrains.rhizomedb.ChangeScope
import fleet.ship.desktop.initAppEntities

import fleet.api.HostId
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.LocalFsd
import fleet.themes.DefaultTheme

/**
 * Captures the entity-init arguments so they can be passed as a plain (ChangeScope) -> Unit
 * callback. Each call reruns initAppEntities with the same values.
 */
internal class AirAppEntitiesInit(private val shipParams: LocalWorkspaceParams,
                                  private val shipScope: ShipScope,
                                  private val shipId: ShipId,
                                  private val host: HostId,
                                  private val localFsd: LocalFsd,
                                  private val defaultTheme: DefaultTheme) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) = scope.initAppEntities(shipParams, shipScope, shipId, host, localFsd.localFsdHostId, defaultTheme, "Air")
}
