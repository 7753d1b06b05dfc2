/*
 * Bundles the main and AI FusApi into one FrontendFusApis and runs the body with it, using scope
 * as receiver.
 */
package fleet.ship.desktop

import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun frontendFusApisLambda(
  body: suspend CoroutineScope.(FrontendFusApis) -> Unit,
  mainFusApi: FusApi,
  scope: CoroutineScope,
  aiFusApi: FusApi,
) {
  body(scope, FrontendFusApis(mainFusApi = mainFusApi, aiFusApi = aiFusApi))
}
