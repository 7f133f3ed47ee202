package di

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import dialogs.ErrorDialogBuilder

/**
 * The consent library's message (its own [consentView]) in a full-screen dialog, as the consent
 * manager shows it on tablets. A dialog re-created without its view (after the process was
 * killed) has nothing to show and goes away; the consent library asks again.
 */
class ConsentDialog @JvmOverloads constructor(private val consentView: View? = null) : ErrorDialogBuilder() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (consentView == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = consentView ?: return super.onCreateDialog(savedInstanceState)
        (view.parent as? ViewGroup)?.removeView(view)
        return Dialog(requireContext()).apply {
            setContentView(view)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
