package keywords

import java.util.regex.Pattern

/**
 * Patterns that cut text into keywords: words are split on whitespace, and anything that is not a
 * letter or a digit is then removed from each word.
 */
object KeywordPatterns {
    @JvmField
    val wordSeparator: Pattern = Pattern.compile("\\s+")

    val nonWordCharacters = Regex("[^\\p{L}\\p{N}]")
}
