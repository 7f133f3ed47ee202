package ads

import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import h6.b_2

fun Snackbar.dismissIfShown() {
    if (this.isShown) {
        this.dismiss()
    }
}

/**
 * Resolves the string through the receiver's context, then applies the upper-casing below.
 */
fun b_2.setTitleRes(@StringRes titleId: Int): b_2 {
    return setUpperCaseTitle(context.getString(titleId))
}

fun <T : MaterialAlertDialogBuilder> T.setUpperCaseTitle(title: String): T {
    // Upper-cased in the default locale, so the result can vary by device language.
    setTitle(title.uppercase(Locale.getDefault()))
    return this
}
