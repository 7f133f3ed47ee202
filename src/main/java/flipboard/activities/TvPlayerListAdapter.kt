package flipboard.activities

import ads.SectionActionHandler
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.MediaItem
import flipboard.model.FeedItem

/**
 * The TV player's list: the info of the video playing, a header over the videos that follow it,
 * those videos, and at the end the notice that there are no more. Tapping a video passes it to
 * [onPickVideo].
 */
class TvPlayerListAdapter(
    private val actionHandler: SectionActionHandler,
    private val onPickVideo: (MediaItem<FeedItem>) -> Unit,
) : RecyclerView.Adapter<ItemViewHolder>() {

    private val rows = ArrayList<ListItem>()

    /** Shows [current] (when there is one) and the videos [next] under the header [nextTitle]. */
    fun show(current: MediaItem<FeedItem>?, nextTitle: String, next: List<MediaItem<FeedItem>>) {
        rows.clear()
        current?.let { rows += CurrentVideoItem(it) }
        if (next.isNotEmpty()) {
            rows += HeaderItem(nextTitle)
            next.forEach { rows += VideoItemViewHolder(it) }
        }
        rows += NoMoreVideosItem
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder =
        when (TvPlayerItemType.values()[viewType]) {
            TvPlayerItemType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
            TvPlayerItemType.HEADER -> TvPlayerFeedHeaderViewHolder(parent)
            TvPlayerItemType.VIDEO_ITEM -> VideoItemViewHolder2(parent, onPickVideo)
            TvPlayerItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
        }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(rows[position])
    }
}
