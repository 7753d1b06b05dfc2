// Stands in for the absent platform package fleet.compose.foundation.text: the font resources (font paths and the
// reader they are read through) and their composition local.
package fleet.compose.foundation.text

import androidx.compose.runtime.ProvidableCompositionLocal
import noria.ui.ResourceReader

class FontResources(val fontPaths: List<String>, val resourceReader: ResourceReader)

val LocalFontResources = ProvidableCompositionLocal<FontResources>("LocalFontResources")
