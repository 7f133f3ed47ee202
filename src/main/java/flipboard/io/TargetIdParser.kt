package flipboard.io

import android.net.Uri

/** Reads the ids out of flip targets. */
object TargetIdParser {
    /**
     * The id a target ends with ("flipboard/magazine%2F5001" or ".../magazine/5001" gives "5001");
     * null for a blank target or one that ends with a slash.
     */
    @JvmStatic
    fun parseTargetId(target: String?): String? {
        if (target.isNullOrBlank()) return null
        return Uri.decode(target).substringAfterLast('/').takeIf { it.isNotEmpty() }
    }
}
