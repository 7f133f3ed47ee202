/*
 * Holds a menu entry's string and drawable resource ids and the action it runs.
 */
package flipboard.gui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class MenuOption(
    @param:StringRes val optionNameResId: Int,
    @param:DrawableRes val optionIconResId: Int,
    val optionAction: () -> Unit
)
