package common

import java.util.Locale

/**
 * A label as a toolbar menu shows it: its first letter in upper case, e.g. "flip" -> "Flip"
 * (labels from the server's service config may come in lower case).
 */
fun formatMenuTitle(title: CharSequence): CharSequence =
    if (title.isEmpty() || title[0].isUpperCase()) title
    else title[0].toString().uppercase(Locale.getDefault()) + title.subSequence(1, title.length)
