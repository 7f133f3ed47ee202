/*
 * Base list adapter over a fixed list that reuses one row holder type. It clears a recycled row
 * before handing it to a subclass's bindView.
 */
package flipboard.activities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

internal abstract class ItemListAdapter<E>(listItems: List<out E>) : BaseAdapter() {
    /**
     * Keeps the given list reference without copying it.
     */
    private val items: List<E> = listItems

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): E {
        return items[position]
    }

    /**
     * Ids are list positions, so they are not stable if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: JsonExplorerRowHolder
        // A new row stores its holder in the view tag, and later reuse retrieves it from there.
        if (convertView == null) {
            holder = JsonExplorerRowHolder(parent)
            holder.rowView.tag = holder
        } else {
            holder = convertView.tag as JsonExplorerRowHolder
            // Reset before rebinding so a type that sets fewer views does not show the previous
            // row's content.
            holder.image.clear()
            holder.titleView.text = null
            holder.subtitleView.text = null
        }
        bindView(parent.context, holder, getItem(position))
        return holder.rowView
    }

    /**
     * Subclasses can use this for setting views.
     */
    protected abstract fun bindView(context: Context, holder: JsonExplorerRowHolder,
                                    adapterItem: E)

}
