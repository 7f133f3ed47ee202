package dialogs

import androidx.fragment.app.DialogFragment

/**
 * What an [ErrorDialogBuilder] reports: its buttons, a picked item, and the dialog going away.
 * Every callback does nothing unless overridden.
 */
abstract class AlertListener {
    open fun onPositiveClick(dialog: DialogFragment) {}

    open fun onNegativeClick(dialog: DialogFragment) {}

    open fun onNeutralClick(dialog: DialogFragment) {}

    open fun onItemClick(clickedDialog: DialogFragment, index: Int) {}

    open fun onCancel(dialog: DialogFragment) {}

    open fun onDismiss(dialog: DialogFragment) {}
}
