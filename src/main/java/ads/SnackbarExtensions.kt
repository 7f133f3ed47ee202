package ads

import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import h6.b_2

fun Snackbar.dismissIfShown() {
    if (this.L()) {
        this.y()
    }
}

/**
 * Resolves the string through the receiver's context, then applies the upper-casing below.
 */
fun b_2.setTitleRes(@StringRes titleId: Int): b_2 {
    return setUpperCaseTitle(context.getString(titleId))
}

fun b_2.setUpperCaseTitle(title: String): b_2 {
    // toUpperCase() uses the default locale, so the result can vary by device language.
    return setTitle(title.toUpperCase())
}
