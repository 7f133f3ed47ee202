package flipboard.gui

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's sheet-style dialogs. The dependency graph injects it (it has no injected
 * members); subclasses give the content.
 */
open class SheetFragment : DialogFragment()
