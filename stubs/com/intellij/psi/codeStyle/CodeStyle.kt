// Stands in for the absent platform package com.intellij.psi.codeStyle: a name matcher that matches the pattern's
// letters as a subsequence of the name, with the asked case sensitivity.
package com.intellij.psi.codeStyle

object NameUtil {
  enum class MatchingCaseSensitivity { NONE, FIRST_LETTER, ALL }

  fun buildMatcher(pattern: String, sensitivity: MatchingCaseSensitivity): MinusculeMatcher = MinusculeMatcher(pattern, sensitivity)
}

class MinusculeMatcher(private val pattern: String, private val sensitivity: NameUtil.MatchingCaseSensitivity) {
  fun matches(name: String): Boolean {
    var at = 0
    pattern.forEachIndexed { i, c ->
      val exact = sensitivity == NameUtil.MatchingCaseSensitivity.ALL || (i == 0 && sensitivity == NameUtil.MatchingCaseSensitivity.FIRST_LETTER)
      while (at < name.length && !name[at].equals(c, ignoreCase = !exact)) at++
      if (at == name.length) return false
      at++
    }
    return true
  }
}
