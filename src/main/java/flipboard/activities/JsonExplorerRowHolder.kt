/*
 * Inflates one JSON explorer row from its layout without attaching it to the parent, then exposes
 * the row's image, title and subtitle views so callers can fill them in.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView

internal class JsonExplorerRowHolder(parent: ViewGroup) {
    val rowView: View = LayoutInflater.from(parent.context).inflate(R.layout.json_explorer_item_row, parent, false)
    val image: FLMediaView = rowView.findViewById(R.id.json_explorer_item_row_image)
    val titleView: TextView = rowView.findViewById(R.id.json_explorer_item_row_title)
    val subtitleView: TextView = rowView.findViewById(R.id.json_explorer_item_row_subtitle)
}
