package ads

import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import util.VersionComparator
import java.util.Locale

/**
 * How ads are spread among the pages of a flipped section: the server's settings ([AppSettings]),
 * each of which the ads settings screen may override on the device.
 */
object AdConfig {

    /** The version brand safety is measured against: ads ask the server from this version on. */
    private const val BRAND_SAFETY_APP_VERSION = "4.3.28"

    /** Over how many pages an ad may be placed (1 at least, unless overridden on the device). */
    @JvmStatic
    fun adInsertionRange(): Int =
        override("pref_key_ad_insertion_range_override_flipping") ?: AppSettings.getInstance().adInsertionRange.coerceAtLeast(1)

    /** How many pages ahead of the reader an ad is prepared. */
    @JvmStatic
    fun adLookahead(): Int =
        override("pref_key_ad_prep_override_flipping") ?: AppSettings.getInstance().adPrep

    /**
     * Ads are placed only beside pages checked against their brand safety: on phones, in US
     * English, when the server's minimum version for it is not above [BRAND_SAFETY_APP_VERSION]
     * (no minimum: off).
     */
    @JvmStatic
    fun isBrandSafetyEnabled(): Boolean {
        val minimum = AppSettings.getInstance().adBrandSafetyMinAppVersion ?: return false
        val locale = Locale.getDefault()
        return !FlipboardManager.instance.isTablet &&
            locale.language == Locale.US.language && locale.country == Locale.US.country &&
            VersionComparator.compare(minimum, BRAND_SAFETY_APP_VERSION) <= 0
    }

    /** The device's override of a setting (a number), none when unset ("-1"). */
    private fun override(key: String): Int? =
        AppPreferences.getDefaultPrefs().getString(key, "-1")?.toIntOrNull()?.takeIf { it > -1 }
}
