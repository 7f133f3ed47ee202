package app.ui.buttons

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** Colours of the app's Material buttons. */
object AppButtonDefaults {

    /** A filled brand-red button with white content; grey while disabled. */
    @Composable
    fun primaryColors(): ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.brand_red),
        contentColor = colorResource(R.color.white),
        disabledBackgroundColor = colorResource(R.color.button_disabled_background),
        disabledContentColor = colorResource(R.color.button_disabled_content),
    )

    /** A transparent button with an outline and content in the primary text colour. */
    @Composable
    fun outlinedColors(): ButtonColors = ButtonDefaults.outlinedButtonColors(
        backgroundColor = Color.Transparent,
        contentColor = colorResource(R.color.text_primary),
        disabledContentColor = colorResource(R.color.text_dim),
    )

    /** A text-only button in brand red. */
    @Composable
    fun textColors(contentColor: Color = colorResource(R.color.brand_red)): ButtonColors = ButtonDefaults.textButtonColors(
        backgroundColor = Color.Transparent,
        contentColor = contentColor,
        disabledContentColor = colorResource(R.color.text_dim),
    )

    /** A filled button in the primary text colour, for the secondary choice of a pair. */
    @Composable
    fun secondaryColors(): ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.surface_tertiary),
        contentColor = colorResource(R.color.text_primary),
        disabledBackgroundColor = colorResource(R.color.button_disabled_background),
        disabledContentColor = colorResource(R.color.button_disabled_content),
    )
}
