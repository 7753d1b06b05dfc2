package fleet.ship.desktop

import fleet.reporting.fus.api.FusApi

/**
 * The two FUS APIs a frontend reports through, opened together by withFrontendFusApis.
 */
data class FrontendFusApis(val mainFusApi: FusApi, val aiFusApi: FusApi)
