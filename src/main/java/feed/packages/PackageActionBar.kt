/*
 * Binds a row of action buttons and an optional timestamp inside an item view to one FeedItem, and
 * sends each tap to the SectionActionHandler. bindItem (or bind) must run before the view is
 * attached or any button is tapped, because the attach listener and the click listeners read the
 * lateinit feedItem. While the view is attached, a commentary observer keeps the like icon
 * current. setOverlay switches every icon and the timestamp between white and the theme colors.
 */
package feed.packages

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import ui.ColorFilters
import ads.SectionActionHandler
import ui.ViewUtils
import time.TimeUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import com.flipboard.data.models.ValidItem

class PackageActionBar(private val itemView: View,
                       actionHandler: SectionActionHandler,
                       private val showTimestamp: Boolean,
                       private var overlay: Boolean
) {

    private lateinit var feedItem: FeedItem

    private val shareButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_share)
    private val likeButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_like)
    private val commentButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_comment)
    private val flipButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_flip)
    private val overflowButton = itemView.findViewById<ImageView>(R.id.package_item_action_bar_overflow)
    private val timestampView = itemView.findViewById<TextView>(R.id.package_item_action_bar_timestamp)

    private val whiteColor = ViewUtils.getColor(itemView.context, R.color.white)
    /**
     * Computed on each read, so it always follows the current overlay flag: white over overlays,
     * otherwise the theme's buttonDefault color.
     */
    private val iconTint: Int get() = if (overlay) whiteColor else ViewUtils.getThemeColor(itemView.context, R.attr.buttonDefault)

    init {
        val commentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(feedItem: FeedItem) {
                updateLike(feedItem.isLiked())
            }
        }
        // The observer is added on attach and removed on detach, so updates arrive only while the
        // view is on screen, and it uses whichever item was bound at attach time.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                feedItem.addObserver(commentaryChangedObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                feedItem.removeObserver(commentaryChangedObserver)
            }
        })

        shareButton.setOnClickListener { actionHandler.showItemOptions((feedItem)) }
        commentButton.setOnClickListener { actionHandler.openItem(feedItem) }
        likeButton.setOnClickListener { (actionHandler.showItemMenu(feedItem, it)) }
        flipButton.setOnClickListener { actionHandler.openItemInSection((feedItem)) }
        // The three boolean flags are passed exactly as they stand here.
        overflowButton.setOnClickListener { actionHandler.showOverflowMenu(feedItem, it, false, false, false) }

        // forceUpdate is true because overlay already equals the constructor value, so otherwise
        // no tint would be applied; the like icon is skipped here because no item is bound yet.
        setOverlay(overlay, true)
    }

    /**
     * Only the outline heart takes the tint, through a color filter and not the tint list that
     * setOverlay applies to the other buttons. mutate keeps that filter from reaching other users
     * of the same drawable.
     */
    private fun updateLike(isLiked: Boolean) {
        val likeIcon = when {
            isLiked -> ViewUtils.getDrawable(likeButton.context, R.drawable.ic_blnc_heart_filled)
            // The outline icon follows the current tint
            else -> ViewUtils.getDrawable(likeButton.context, R.drawable.ic_blnc_heart).mutate().apply {
                setColorFilter(ColorFilters.fromColor(iconTint))
            }
        }
        likeButton.setImageDrawable(likeIcon)
    }

    /**
     * The default is read from the item on each call, so callers can pass an explicit date, or
     * null, to override it.
     */
    fun bind(item: ValidItem<FeedItem>, dateCreated: Long? = item.legacyItem.dateCreated) {
        bindItem(item.legacyItem, dateCreated)
    }

    /**
     * Share and flip both depend on canShareUrl, and like depends on the current user, so a rebind
     * hides or shows each button again instead of keeping its old state.
     */
    fun bindItem(item: FeedItem, dateCreated: Long? = null) {
        feedItem = item
        shareButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        if (feedItem.isLikeableByUser(FlipboardManager.instance.currentUser)) {
            likeButton.visibility = View.VISIBLE
            updateLike(feedItem.isLiked())
        } else {
            likeButton.visibility = View.GONE
        }

        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE

        timestampView.visibility = if (showTimestamp) View.VISIBLE else View.GONE
        if (showTimestamp) {
            // A given date wins over the item's own; non-positive values show no timestamp
            val timestamp = (dateCreated ?: item.dateCreated).takeIf { it > 0 }
            // The elvis operator falls back only on null: with dateCreated = 0 passed in, the
            // item's own date is ignored, takeIf yields null and the text is cleared.
            timestampView.text = timestamp?.let { TimeUtils.formatTimestamp(it, itemView.context, false) }
        }
    }

    /**
     * Binds the wrapped ValidItem, so its legacy item's creation date becomes the timestamp.
     */
    fun bindPackageItem(packageItem: GatewayItem<out ValidItem<FeedItem>>) {
        bind((packageItem.item))
    }

    /**
     * Does nothing unless the value changes or forceUpdate is set.
     */
    fun setOverlay(isOverlay: Boolean, forceUpdate: Boolean = false) {
        if (forceUpdate || overlay != isOverlay) {
            overlay = isOverlay
            ImageViewCompat.setImageTintList(shareButton, ColorStateList.valueOf(iconTint))
            ImageViewCompat.setImageTintList(commentButton, ColorStateList.valueOf(iconTint))
            ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(iconTint))
            ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(iconTint))
            timestampView.setTextColor(if (overlay) whiteColor else ViewUtils.getThemeColor(itemView.context, R.attr.textTertiary))
            // Guard needed because init calls this before any item is bound.
            if (::feedItem.isInitialized) {
                updateLike(feedItem.isLiked())
            }
        }
    }
}
