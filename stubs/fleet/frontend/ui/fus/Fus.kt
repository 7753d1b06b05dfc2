// Stands in for the absent platform package fleet.frontend.ui.fus: the FUS API composition local.
package fleet.frontend.ui.fus

import androidx.compose.runtime.ProvidableCompositionLocal
import fleet.reporting.fus.api.FusApi

val LocalFusApiNoria = ProvidableCompositionLocal<FusApi>("LocalFusApiNoria")
