package app.util

private val FORMAT_ARG = Regex("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z]")

/**
 * Where the first format argument (`%s`, `%1$s`, `%d`, ...) of this pattern starts, which is where the
 * argument's text begins once formatted when nothing else comes before it; -1 when there is none.
 * A literal `%%` is skipped.
 */
fun String.formatArgIndex(): Int {
    var index = 0
    while (index < length) {
        val percent = indexOf('%', index)
        if (percent < 0) return -1
        if (percent + 1 < length && this[percent + 1] == '%') {
            index = percent + 2
            continue
        }
        val match = FORMAT_ARG.matchAt(this, percent)
        if (match != null) return percent
        index = percent + 1
    }
    return -1
}
