/*
 * Each call to colors() resolves the app's colour resources into one Material TextFieldColors set.
 * It must run inside a composition, because colorResource reads the current resources. Every
 * colour it does not pass keeps the Material default.
 */
package theme

import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** Colours of the app's Material text fields: transparent, with a brand-red cursor and line. */
object AppTextFieldDefaults {

    @Composable
    fun colors(): TextFieldColors {
        val text = colorResource(R.color.text_primary)
        // The brand colour covers the cursor, the focused line and label, and the error cursor,
        // line and label, so an error state looks like focus.
        val brand = colorResource(R.color.brand_red)
        val hint = colorResource(R.color.text_tertiary)
        return TextFieldDefaults.textFieldColors(
            textColor = text,
            disabledTextColor = colorResource(R.color.text_dim),
            backgroundColor = Color.Transparent,
            cursorColor = brand,
            errorCursorColor = brand,
            focusedIndicatorColor = brand,
            unfocusedIndicatorColor = colorResource(R.color.divider_default),
            errorIndicatorColor = brand,
            focusedLabelColor = brand,
            unfocusedLabelColor = hint,
            errorLabelColor = brand,
            placeholderColor = hint,
        )
    }
}
