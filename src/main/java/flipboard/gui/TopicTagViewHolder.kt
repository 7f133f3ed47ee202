/*
 * Holds a TopicTagView as the item view, so the adapter can reach it directly.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

class TopicTagViewHolder(
    val topicTagView: TopicTagView,
) : RecyclerView.ViewHolder(topicTagView) {

}
