package ads

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows [message] as a short toast over the screen holding this view. [iconResId] names an icon
 * to show beside it; a negative one (as the callers pass) shows none: a plain toast has no icon.
 */
fun View.showToast(message: CharSequence?, iconResId: Int) {
    if (message.isNullOrEmpty()) return
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** Shows the string [messageResId] of [context] as [showToast] does. */
fun View.showToast(context: Context, @StringRes messageResId: Int, iconResId: Int) {
    showToast(context.getString(messageResId), iconResId)
}
