/*
 * Inflates the no-more-videos layout as a static list row that needs no binding. The layout is
 * inflated against the parent without attaching, so the RecyclerView adds it.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R

class NoMoreVideosViewHolder(parent: ViewGroup) : ItemViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.tv_player_no_more_videos, parent, false
    )
) {

    override fun bind(item: ListItem) {
        // no bind
    }
}
