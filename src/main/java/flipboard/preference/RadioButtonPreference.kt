package flipboard.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.CheckBoxPreference
import flipboard.core.R

/**
 * One choice of a single-choice list: a check box preference drawn with a radio button. Tapping
 * it checks it; tapping it again leaves it checked (the screen unchecks the others).
 */
open class RadioButtonPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : CheckBoxPreference(context, attrs) {

    init {
        widgetLayoutResource = R.layout.preference_widget_radiobutton
    }

    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
