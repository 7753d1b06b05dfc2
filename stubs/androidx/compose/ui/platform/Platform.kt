// Stands in for the absent platform package androidx.compose.ui.platform (the UI's own fork): the file manager local.
package androidx.compose.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import noria.windowManagement.api.FileManager

val LocalFileManager = ProvidableCompositionLocal<FileManager>("LocalFileManager")
