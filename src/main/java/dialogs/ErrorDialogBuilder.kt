package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * An alert shown as a DialogFragment: a title, a message or a list of items, and up to three
 * buttons, reported to an [AlertListener]. Texts are given as string resources or as text; they are
 * kept in the fragment's arguments. The listener is not: recreated (after rotation, or after the
 * process was killed), a dialog with items or a negative or neutral button goes away.
 */
open class ErrorDialogBuilder : DialogFragment() {

    private var listener: AlertListener? = null

    private val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    fun setTitle(@StringRes titleRes: Int) = setText(KEY_TITLE, titleRes)

    fun setTitle(title: CharSequence?) = setText(KEY_TITLE, title)

    fun setMessage(@StringRes messageRes: Int) = setText(KEY_MESSAGE, messageRes)

    fun setMessage(message: CharSequence?) = setText(KEY_MESSAGE, message)

    fun setPositiveButton(@StringRes textRes: Int) = setText(KEY_POSITIVE, textRes)

    fun setPositiveButton(text: CharSequence?) = setText(KEY_POSITIVE, text)

    fun setNegativeButton(@StringRes textRes: Int) = setText(KEY_NEGATIVE, textRes)

    fun setNegativeButton(text: CharSequence?) = setText(KEY_NEGATIVE, text)

    fun setNeutralButton(@StringRes textRes: Int) = setText(KEY_NEUTRAL, textRes)

    /** Shows the items as a list instead of a message; a tap reports the item's index. */
    fun setItems(items: Array<out CharSequence?>) {
        args.putCharSequenceArray(KEY_ITEMS, Array(items.size) { items[it] ?: "" })
    }

    /** Whether a tap on the dimmed backdrop around the dialog closes it (it does by default). */
    fun setBackdropDismissible(dismissible: Boolean) {
        args.putBoolean(KEY_BACKDROP_DISMISSIBLE, dismissible)
    }

    fun setListener(listener: AlertListener?) {
        this.listener = listener
    }

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    private fun setText(key: String, @StringRes textRes: Int) {
        args.remove(key)
        args.putInt(key + KEY_RES, textRes)
    }

    private fun setText(key: String, text: CharSequence?) {
        args.remove(key + KEY_RES)
        args.putCharSequence(key, text)
    }

    private fun text(key: String): CharSequence? {
        val res = args.getInt(key + KEY_RES, 0)
        return if (res != 0) getText(res) else args.getCharSequence(key)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated without its listener (after rotation, or after the process was
        // killed) has nobody to report to, so it goes away.
        if (savedInstanceState != null && listener == null && hasButtonsOrItems()) {
            dismissAllowingStateLoss()
        }
    }

    private fun hasButtonsOrItems(): Boolean =
        args.containsKey(KEY_ITEMS) || text(KEY_NEGATIVE) != null || text(KEY_NEUTRAL) != null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        text(KEY_TITLE)?.let { builder.setTitle(it) }
        val items = args.getCharSequenceArray(KEY_ITEMS)
        if (items != null) {
            builder.setItems(items) { _, which -> listener?.onItemClick(this, which) }
        } else {
            text(KEY_MESSAGE)?.let { builder.setMessage(it) }
        }
        text(KEY_POSITIVE)?.let { builder.setPositiveButton(it) { _, _ -> listener?.onPositiveClick(this) } }
        text(KEY_NEGATIVE)?.let { builder.setNegativeButton(it) { _, _ -> listener?.onNegativeClick(this) } }
        text(KEY_NEUTRAL)?.let { builder.setNeutralButton(it) { _, _ -> listener?.onNeutralClick(this) } }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(args.getBoolean(KEY_BACKDROP_DISMISSIBLE, true))
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }

    private companion object {
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "message"
        const val KEY_POSITIVE = "positive_button"
        const val KEY_NEGATIVE = "negative_button"
        const val KEY_NEUTRAL = "neutral_button"
        const val KEY_ITEMS = "items"
        const val KEY_BACKDROP_DISMISSIBLE = "backdrop_dismissible"
        const val KEY_RES = "_res"
    }
}
