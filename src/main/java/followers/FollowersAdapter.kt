/*
 * Feeds a RecyclerView with follower rows and, optionally, one trailing loading row that works as
 * a paging trigger. Binding that loading row calls onLoadMore, so scrolling to the end asks the
 * caller for the next page. The caller then passes the new rows to appendItems, which lifts the
 * loading row off the end, appends the rows and puts the loading row back only if more pages are
 * expected. Taps on user rows go out through onSectionClick. The adapter never fetches data
 * itself.
 */
package followers

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils.setTextOrGone
import flipboard.core.R
import flipboard.gui.UsernameTextView
import flipboard.gui.bindView
import flipboard.model.FeedSectionLink
import flipboard.util.ImageManager

class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the link bound to the tapped row; while this is null, taps do nothing.
     */
    var onSectionClick: ((FeedSectionLink) -> Unit)? = null
    /**
     * Fires every time the loading row is bound, including rebinds, so the caller must ignore
     * calls while a request is already running.
     */
    var onLoadMore: (() -> Unit)? = null

    // Placeholder row shown at the end of the list while more items may be loaded
    private val loadingRowItem = FeedSectionLink().apply {
        // getItemViewType recognises the loading row by this exact subhead text, while appendItems
        // and isEmptyOrLoading compare against this instance.
        subhead = "loadingRow"
    }
    /**
     * Only appendItems changes this list, and it keeps loadingRowItem at most once and only as the
     * last element.
     */
    private val items: MutableList<FeedSectionLink> = mutableListOf()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Binding the loading row is what starts the next page load.
            0 -> (holder as LoadingViewHolder).triggerLoadMore()
            1 -> (holder as UserRowViewHolder).bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Any view type other than 0 gets a user row holder.
            0 -> LoadingViewHolder(parent)
            else -> UserRowViewHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // A real row with a null or other subhead maps to 1.
        return if (items[position].subhead != "loadingRow") 1 else 0
    }

    fun appendItems(listToAppend: List<FeedSectionLink>, showingLoadingRow: Boolean) {
        // The loading row is dropped first so that new rows land before it rather than after it,
        // and the removal is reported so adapter positions stay consistent.
        if (items.isNotEmpty() && items.last() == loadingRowItem) {
            val lastIndex = items.lastIndex
            items.removeAt(lastIndex)
            notifyItemRemoved(lastIndex)
        }
        if (listToAppend.isNotEmpty()) {
            // With 20 rows left after removing the loading row and 10 new items, this reports an
            // insert of 10 starting at position 20.
            val startPos = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(startPos, listToAppend.size)
        }
        if (showingLoadingRow) {
            // Re-added as the last element; when it is bound again it fires onLoadMore for the
            // following page.
            items.add(loadingRowItem)
            notifyItemInserted(items.lastIndex)
        }
    }

    fun isEmptyOrLoading(): Boolean {
        // Treats a list that holds only the loading row as empty; the check uses identity, not
        // equality.
        return itemCount == 0 || (itemCount == 1 && items[0] === loadingRowItem)
    }

    private inner class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false)
    ) {
        fun triggerLoadMore(): Unit? {
            // Returns null when no callback is set.
            return onLoadMore?.invoke()
        }
    }

    private inner class UserRowViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.user_list_row, parent, false)
    ) {
        private val titleTextView by bindView<UsernameTextView>(R.id.user_list_row_title)
        private val descriptionTextView by bindView<TextView>(R.id.user_list_row_description)
        private val avatarImageView by bindView<ImageView>(R.id.user_list_row_avatar)
        /**
         * Stored on every bind so that the click listener, set once per holder, acts on the link
         * the recycled holder currently shows.
         */
        private var sectionLink: FeedSectionLink? = null

        init {
            itemView.setOnClickListener {
                sectionLink?.let {
                    onSectionClick?.invoke(it)
                }
            }
        }

        fun bind(sectionLink: FeedSectionLink) {
            this.sectionLink = sectionLink
            titleTextView.text = sectionLink.title
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            descriptionTextView.setTextOrGone(sectionLink.description)
            // Every bind starts a fresh avatar request on the reused ImageView.
            ImageManager.newRequestBuilder(avatarImageView.context)
                .placeholderRes(R.drawable.avatar_default)
                .withImage(sectionLink.image)
                .intoImageView(avatarImageView)
        }
    }
}
