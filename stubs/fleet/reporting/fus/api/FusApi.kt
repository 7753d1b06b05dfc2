// Stands in for the absent platform package fleet.reporting.fus.api: the usage-statistics API handle.
package fleet.reporting.fus.api

import fleet.dock.connectors.fus.FusApiKind

interface FusApi {
  val kind: FusApiKind
}
