package flipboard.gui

import android.view.View
import android.widget.AdapterView

/**
 * An OnItemSelectedListener whose callbacks do nothing, so listeners override only the one they
 * need.
 */
abstract class ItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {}

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
