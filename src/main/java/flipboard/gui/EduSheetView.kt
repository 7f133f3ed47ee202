/*
 * A ConstraintLayout sheet with a title, a description and two icon action buttons. It uses the
 * Flipboard EDU sheet style as its default style and inflates its own layout into itself when it
 * is built.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R

class EduSheetView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, R.style.Flipboard_EDUSheet) {

    val titleTextView by bindView<TextView>(R.id.edu_sheet_title)
    val descriptionTextView by bindView<TextView>(R.id.edu_sheet_description)
    val actionButtonPrimary by bindView<IconButton>(R.id.edu_sheet_action_primary)
    val actionButtonSecondary by bindView<IconButton>(R.id.edu_sheet_action_secondary)

    init {
        // Passing this as the root attaches the layout's children to the sheet itself, which is
        // where the four bound ids are looked up.
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
    }
}
