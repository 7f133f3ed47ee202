package ads

/**
 * The text with a "#" put before [title] where it appears in it (a topic named in a reason); the
 * text as it is when [title] is absent from it.
 */
fun CharSequence.insertHashBefore(title: String?): CharSequence {
    if (title.isNullOrEmpty()) return this
    val index = indexOf(title)
    if (index < 0) return this
    return StringBuilder(this).insert(index, '#')
}
