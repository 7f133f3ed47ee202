package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** A [ProgressDialog] kept in a DialogFragment, shown while work runs and dismissed when it ends. */
class ProgressDialogFragment : DialogFragment() {

    fun setMessage(@StringRes messageRes: Int) {
        (arguments ?: Bundle().also { arguments = it }).putInt(KEY_MESSAGE, messageRes)
    }

    fun show(activity: FragmentActivity, tag: String?) {
        show(activity.supportFragmentManager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val messageRes = arguments?.getInt(KEY_MESSAGE, 0) ?: 0
        return ProgressDialog(requireContext(), if (messageRes != 0) getText(messageRes) else null)
    }

    private companion object {
        const val KEY_MESSAGE = "message"
    }
}
