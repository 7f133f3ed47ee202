package flipboard.gui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Holds a string resource, an icon resource and the action to run.
 */
internal class MenuOption(
    @param:StringRes val nameResId: Int,
    @param:DrawableRes val iconResId: Int,
    val action: () -> Unit
)
