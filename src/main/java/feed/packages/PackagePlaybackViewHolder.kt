/*
 * Shows a play/pause icon and a duration for the bound item and keeps the icon in step with the
 * audio playback manager. The playback listener is added when the view attaches and removed when
 * it detaches, each only if the bound item is an audio item at that time. bind sets the item and
 * resets the icon; playback callbacks then switch it between pause and play for the matching item
 * id. Only audio items make the icon clickable; media items show it as an indicator.
 */
package feed.packages

import ads.SectionActionHandler
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.data.models.AudioItem
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.ValidItem
import flipboard.core.R
import flipboard.model.FeedItem
import audio.AudioPlaybackManager as PlaybackManager
import ui.ViewUtils

class PackagePlaybackViewHolder(
    itemView: View,
    private val actionHandler: SectionActionHandler
) {
    private val playPauseIcon: ImageView =
        itemView.findViewById(R.id.package_item_playback_play_pause_icon)
    private val durationView: TextView? =
        itemView.findViewById(R.id.package_item_playback_duration)

    /**
     * Null until the first bind, and again after bind(null).
     */
    private var audioItem: ValidItem<FeedItem>? = null

    init {
        itemView.let {
            it.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (audioItem is AudioItem<*>) {
                        PlaybackManager.getInstance(v.context)
                            .addListener(::onPlaybackStateChanged)
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {
                    if (audioItem is AudioItem<*>) {
                        PlaybackManager.getInstance(v.context)
                            .removeListener(::onPlaybackStateChanged)
                    }
                }
            })
        }
    }

    private fun onPlayClicked(item: ValidItem<FeedItem>, view: View) {
        // Reached only through the listener set for audio items, so the cast holds.
        actionHandler.playPause(item as AudioItem<FeedItem>)
    }

    private fun onPlaybackStateChanged(currentPlayingItemId: String?, isPlaying: Boolean) {
        // The listener can stay registered after the holder is rebound, so items that are not
        // audio items are skipped.
        val item = audioItem as? AudioItem<FeedItem> ?: return
        // If the manager reports this item's id with isPlaying true, the pause icon shows; a
        // different id or a paused state shows the play indicator.
        val isCurrentItem = item.id == currentPlayingItemId
        playPauseIcon.setImageResource(
            if (isCurrentItem && isPlaying) R.drawable.ic_pause_overlay
            else R.drawable.ic_video_indicator
        )
    }

    fun bind(item: ValidItem<FeedItem>?) {
        audioItem = item

        // Reset on every bind so a recycled view never keeps the pause icon from its previous
        // item.
        playPauseIcon.setImageResource(R.drawable.ic_video_indicator)
        playPauseIcon.visibility = if (item is AudioItem<*> || item is MediaItem<*>) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (item is AudioItem<*>) {
            playPauseIcon.setOnClickListener { onPlayClicked(item, it) }
        } else {
            playPauseIcon.setOnClickListener(null)
            // Clearing the listener does not reset clickability, so it is turned off explicitly.
            playPauseIcon.isClickable = false
        }
        // A media duration is preferred over an audio one; the value is formatted as elapsed
        // seconds, so 125 becomes "02:05", and null leaves no text.
        val duration = ((item as? MediaItem<*>)?.duration ?: (item as? AudioItem<*>)?.duration)?.let {
            DateUtils.formatElapsedTime(it.toLong())
        }
        // Some layouts have no duration view, so the lookup may return null.
        durationView?.let { view ->
            ViewUtils.setTextOrGone(
                view,
                duration
            )
        }
    }

    /**
     * Hides both views but leaves the bound item and any playback listener in place.
     */
    fun unbind() {
        playPauseIcon.visibility = View.GONE
        durationView?.visibility = View.GONE
    }
}
