package flipboard.activities

import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * The screen where the reader picks how many items a section's flipped pages hold (its item
 * density: fewer and larger, automatic, or more and smaller).
 */
class SettingsDensityActivity : FlipboardActivity() {
    companion object {
        /** A section left to the layout's own choice. */
        const val DENSITY_AUTO = "auto"
        const val DENSITY_LOW = "low"
        const val DENSITY_HIGH = "high"

        /** The name of [density] (null: automatic) as the menu shows it; [short] for the compact form. */
        @JvmStatic
        fun densityDisplayName(density: String?, short: Boolean): String {
            val resources = FlipboardManager.instance.resources
            return resources.getString(
                when (density) {
                    DENSITY_LOW -> if (short) R.string.density_low_short else R.string.density_low
                    DENSITY_HIGH -> if (short) R.string.density_high_short else R.string.density_high
                    else -> if (short) R.string.density_auto_short else R.string.density_auto
                }
            )
        }
    }
}
