package ads

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the message [msgId] in a snackbar at the bottom of [view]'s screen for [duration]
 * (a Snackbar length), with an action button [actionMsgId] running [action] when both are given.
 */
fun showSnackbar(
    view: View,
    context: Context,
    @StringRes msgId: Int,
    duration: Int = Snackbar.LENGTH_LONG,
    @StringRes actionMsgId: Int? = null,
    action: (() -> Unit)? = null,
): Snackbar {
    val snackbar = Snackbar.make(view, context.getString(msgId), duration)
    if (actionMsgId != null && action != null) {
        snackbar.setAction(actionMsgId) { action() }
    }
    snackbar.show()
    return snackbar
}
