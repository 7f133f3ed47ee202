package ads

import android.text.TextUtils
import android.view.View
import java.util.Locale

/**
 * The layout direction of text in the language this code names ("ar", "he", "en", ...): right to
 * left for the right-to-left scripts, else left to right; the device's direction when unknown.
 */
fun String?.toLayoutDirection(): Int =
    if (isNullOrBlank()) View.LAYOUT_DIRECTION_LOCALE else TextUtils.getLayoutDirectionFromLocale(Locale(this))
