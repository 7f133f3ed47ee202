package theme

import android.content.Context
import android.util.TypedValue
import ui.ViewUtils

/**
 * Whether [context]'s theme is a light one: its isLightTheme attribute where the theme sets it,
 * otherwise whether the configuration is not in night mode.
 */
fun isLightTheme(context: Context): Boolean {
    val value = TypedValue()
    if (context.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true) &&
        value.type == TypedValue.TYPE_INT_BOOLEAN
    ) {
        return value.data != 0
    }
    return !ViewUtils.isDarkMode(context)
}
