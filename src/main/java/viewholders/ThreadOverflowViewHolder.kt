package viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.bindView

/** The row under the first conversation that shows the other conversations about the item. */
class ThreadOverflowViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        fun onThreadOverflowClick()
    }

    private val label: TextView by bindView(R.id.commentary_thread_overflow_text)

    init {
        itemView.setOnClickListener { listener.onThreadOverflowClick() }
    }

    /** Names the [count] other conversations. */
    fun bind(count: Int) {
        label.text = itemView.resources.getQuantityString(R.plurals.commentary_thread_overflow_format, count, count)
    }
}
