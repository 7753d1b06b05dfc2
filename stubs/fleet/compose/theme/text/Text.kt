// Stands in for the absent platform package fleet.compose.theme.text: text matching by pattern and case
// sensitivity, and its composition local.
package fleet.compose.theme.text

import androidx.compose.runtime.ProvidableCompositionLocal

fun interface TextMatcher {
  fun matches(text: String): Boolean
}

fun interface TextMatching {
  fun matcher(pattern: String, caseSensitivity: CaseSensitivity): TextMatcher

  enum class CaseSensitivity { None, FirstLetter, All }
}

val LocalTextMatching = ProvidableCompositionLocal<TextMatching>("LocalTextMatching")
