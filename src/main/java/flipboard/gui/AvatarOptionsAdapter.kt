/*
 * Feeds a list of MenuOption entries to a list dialog, where each row shows the option's icon and
 * name resources and the row position also serves as the item id.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R

internal class AvatarOptionsAdapter internal constructor(private val options: List<MenuOption>) : BaseAdapter() {

    override fun getItem(position: Int): MenuOption {
        return options[position]
    }


    override fun getCount(): Int {
        return options.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A recycled row is reused when given and avatar_chooser_option_row is inflated otherwise, and
     * icon and text are rebound from this position's option either way, so stale content is
     * overwritten.
     */
    override fun getView(position: Int, container: View?, parent: ViewGroup): View {
        var view = container
        if (view == null) {
            val inflater = LayoutInflater.from(parent.context)
            view = inflater.inflate(R.layout.avatar_chooser_option_row, parent, false)
        }

        val option = options[position]
        view!!.findViewById<ImageView>(R.id.avatar_chooser_option_row_icon).setImageResource(option.optionIconResId)
        view.findViewById<TextView>(R.id.avatar_chooser_option_row_text).setText(option.optionNameResId)
        return view
    }
}
