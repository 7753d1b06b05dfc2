// Stands in for the absent platform package fleet.reporting.fus.impl: creates a usage-statistics
// API of a kind for the length of a block. Nothing is sent anywhere.
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

private class LocalFusApi(override val kind: FusApiKind) : FusApi

suspend fun <T> withFus(
  reportingEnabled: Boolean,
  config: Any?,
  dataProvider: Any?,
  kind: FusApiKind,
  validationRuleProducer: Any?,
  body: suspend CoroutineScope.(FusApi) -> T,
): T = coroutineScope { body(LocalFusApi(kind)) }
