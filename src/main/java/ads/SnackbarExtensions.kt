package ads

import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

fun Snackbar.dismissIfShown() {
    if (this.isShown) {
        this.dismiss()
    }
}

/**
 * Resolves the string through the receiver's context, then applies the upper-casing below.
 */
fun MaterialAlertDialogBuilder.setTitleRes(@StringRes titleId: Int): MaterialAlertDialogBuilder {
    return setUpperCaseTitle(context.getString(titleId))
}

fun <T : MaterialAlertDialogBuilder> T.setUpperCaseTitle(title: String): T {
    // Upper-cased in the default locale, so the result can vary by device language.
    setTitle(title.uppercase(Locale.getDefault()))
    return this
}
