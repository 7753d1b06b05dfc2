// Stands in for the absent platform package fleet.compose.theme: the theme value, the analytics interface and the
// composition locals of the theme layer.
package fleet.compose.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import noria.ui.ResourceReader

data class Theme(val id: String, val isDark: Boolean)

interface Analytics

val LocalTheme = ProvidableCompositionLocal<Theme>("LocalTheme")

val LocalAnalytics = ProvidableCompositionLocal<Analytics>("LocalAnalytics")

val LocalPreferredRenderingApi = ProvidableCompositionLocal<String?>("LocalPreferredRenderingApi")

val LocalResourceReader = ProvidableCompositionLocal<ResourceReader>("LocalResourceReader")
