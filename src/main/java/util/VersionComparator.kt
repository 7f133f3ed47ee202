package util

/** Compares dotted version names ("4.3.28") part by part as numbers; missing parts count as 0. */
object VersionComparator {

    /** -1, 0 or 1 as [a] is older than, the same as, or newer than [b]. Non-numeric parts count as 0. */
    @JvmStatic
    fun compare(a: String, b: String): Int {
        val left = parts(a)
        val right = parts(b)
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff.coerceIn(-1, 1)
        }
        return 0
    }

    /** Whether [version] is [minimum] or newer; a missing or blank minimum is never met (what it gates stays off). */
    @JvmStatic
    fun isAtLeast(version: String, minimum: String?): Boolean =
        !minimum.isNullOrBlank() && compare(version, minimum) >= 0

    private fun parts(version: String): List<Int> =
        version.trim().split('.', '-', '_').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
