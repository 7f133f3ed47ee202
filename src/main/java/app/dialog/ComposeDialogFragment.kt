/*
 * Hosts Compose content in a frameless AppCompat dialog: onCreate sets the style, onCreateDialog
 * builds the dialog with the theme that style produced, and onCreateView wraps the subclass's
 * content() in AppTheme inside a ComposeView. Subclasses supply content and may override
 * isBackDismissBlocked to stop the back button from dismissing the dialog.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import theme.AppTheme
import com.flipboard.ui.core.R

/**
 * A dialog fragment whose view is a [ComposeView] showing the Compose content
 * returned by [content].
 */
abstract class ComposeDialogFragment : AppCompatDialogFragment() {

    /**
     * Content Composable to show in the dialog.
     */
    abstract fun content(): @Composable () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before onCreateDialog, because onCreateDialog reads the
        // resulting theme through this.theme.
        setStyle(
            STYLE_NO_FRAME,
            android.R.style.Theme_Material_DialogWhenLarge_NoActionBar
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : AppCompatDialog(
            requireContext(),
            this.theme
        ) {

            override fun onBackPressed() {
                // When the hook returns true the back press is ignored, but touches outside still
                // cancel the dialog because setCanceledOnTouchOutside is true below.
                if (!isBackDismissBlocked()) super.onBackPressed()
            }

        }.also {
            it.setCanceledOnTouchOutside(true)
        }.apply {
            // ADJUST_RESIZE makes the dialog window shrink above the soft keyboard instead of
            // being covered by it.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            window?.attributes?.windowAnimations = R.style.ComposeModalDialogAnimation
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(context = requireContext()).apply {
            setContent {
                AppTheme {
                    content().invoke()
                }
            }
        }
    }

    /**
     * Returns true to keep the back button from dismissing the dialog.
     */
    open fun isBackDismissBlocked(): Boolean = false
}
