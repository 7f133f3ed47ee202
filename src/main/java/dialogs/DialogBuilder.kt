package dialogs

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The app's alert dialog builder: Material's, themed by the context.
 */
open class DialogBuilder(context: Context) : MaterialAlertDialogBuilder(context)
