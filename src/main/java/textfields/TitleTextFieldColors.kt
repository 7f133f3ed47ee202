package textfields

import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

/** The colours of a title field: the text in the primary colour on no background, no underline. */
object TitleTextFieldColors {
    @Composable
    fun colors(): TextFieldColors = TextFieldDefaults.textFieldColors(
        textColor = colorResource(R.color.text_primary),
        backgroundColor = Color.Transparent,
        cursorColor = colorResource(R.color.text_primary),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        placeholderColor = colorResource(R.color.text_dim),
    )
}
