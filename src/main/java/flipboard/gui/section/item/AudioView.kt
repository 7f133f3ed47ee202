/*
 * Renders an audio feed item as a card with its title, duration, author line, an optional service
 * icon, an action bar and a play button. bind fills every view from the FeedItem and starts an
 * image load whose result is blurred, darkened and set as the card background. The play button
 * toggles playback of this item through the shared AudioPlaybackManager. While the view is
 * attached, it listens for playback changes and swaps the button between play and pause icons.
 * bind must run before a click or getItem, because both read state that bind sets.
 */
package flipboard.gui.section.item

import ads.TimeUtils
import ads.getActivity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.lifecycleScope
import audio.AudioPlaybackManager
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.section.AuthorTextBuilder
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import com.flipboard.data.models.AudioItem
import kotlinx.coroutines.launch
import rx.EmptyConsumer
import rxutil.Optional
import lifecycle.bind
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import ui.ViewUtils

class AudioView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), StatusItemViewContract {
    private val titleView by bindView<TextView>(R.id.item_title)
    private val durationView by bindView<TextView>(R.id.item_duration)
    private val subtitleView by bindView<TextView>(R.id.item_subtitle)
    private val serviceIconView by bindView<ImageView>(R.id.item_service_icon)
    private val imageView by bindView<FLMediaView>(R.id.item_image)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)
    private val playOverlay: ImageView by bindView(R.id.item_play_overlay)

    /**
     * Set only by bind, so calling getItem before the first bind throws.
     */
    private lateinit var item: FeedItem
    private var validItem: AudioItem<FeedItem>? = null

    override fun getView() = this

    override fun getItem() = item

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        // Null when the item does not convert to an AudioItem. In that case the play button does
        // nothing.
        this.validItem = item.toValidItem(false) as? AudioItem<FeedItem>

        titleView.text = item.title
        // Only a positive duration is formatted; for 0 or a negative value the text is null and
        // the view is hidden below.
        val durationText = item.duration.takeIf { it > 0 }?.let { TimeUtils.formatElapsedTime(it.toLong()) }
        durationView.text = durationText
        durationView.visibility = if (durationText != null) View.VISIBLE else View.GONE

        // The black base stays visible when there is no image or while the image is still loading;
        // a successful image pipeline replaces it through setBackground.
        setBackgroundColor(ViewUtils.getColor(context, R.color.true_black))

        val availableImage = item.availableImage
        if (availableImage != null) {
            // Blurred and darkened copy of the loaded image becomes the background
            val backgroundObservable = ImageManager.newRequestBuilder(context).withImage(availableImage).loadInto(imageView)
                    .subscribeOnIo()
                    .map { _ ->
                        val bm = imageView.getDrawable()?.let { drawable ->
                            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888).apply {
                                drawable.draw(Canvas(this))
                            }
                        }
                        val blurred = bm?.let { AuthorTextBuilder.blurBitmap(context, it, 250) }
                        Optional(blurred?.let {
                            BitmapDrawable(resources, it)
                        }?.apply {
                            // The darkening filter is applied to the blurred copy only, so the
                            // foreground imageView keeps the undimmed picture.
                            ViewUtils.setColorFilter(this, ViewUtils.getColor(context, R.color.image_foreground_darkening),
                                    BlendModeCompat.DARKEN)
                        })
                    }
                    .observeOnMain()
            // The result is delivered on the main thread by observeOnMain, which is required
            // because setBackground touches the view.
            backgroundObservable.bind(this)
                    .doOnNext { optional -> setBackground(optional.get()) }
                    .subscribe(EmptyConsumer())
        }

        val subtitle = AuthorTextBuilder.getAuthorText(item)
        if (subtitle != null) {
            subtitleView.text = subtitle
            subtitleView.visibility = View.VISIBLE
            val service = FlipboardManager.instance.getConfigServiceByDomain(item.sourceDomain)
            // The icon appears only for the one service id checked here. Every other case sets it
            // to GONE, so a previous bind's icon does not remain.
            if (service != null && service.id == "soundcloud") {
                serviceIconView.visibility = View.VISIBLE
                ImageManager.newRequestBuilder(context).withImageUrl(service.icon).intoImageView(serviceIconView)
            } else {
                serviceIconView.visibility = View.GONE
            }
        } else {
            subtitleView.visibility = View.GONE
        }

        itemActionBar.inverted = true
        itemActionBar.bind(section, item, this)

        bindPlayButton(section)
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun isSelectable() = true

    private fun bindPlayButton(section: Section) {
        // The listener captures the section given to this bind; a later bind replaces the listener
        // along with its section.
        playOverlay.setOnClickListener { onPlayButtonClicked(section, it) }
    }

    private fun onPlayButtonClicked(section: Section, v: View) {
        // Items that failed to convert to AudioItem make the button a no-op.
        val articleItem = validItem ?: return
        // The coroutine runs in the host activity's lifecycleScope, so it is cancelled when that
        // activity is destroyed.
        getActivity(this).lifecycleScope.launch {
            val mgr = AudioPlaybackManager.getInstance(context)
            // If this item is the current one, the click pauses it; otherwise play switches the
            // manager to this item.
            if (mgr.isCurrentItem(articleItem)) {
                mgr.pause()
            } else {
                mgr.play(articleItem, section)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is registered only while attached, and it is the only path that updates the
        // play or pause icon.
        AudioPlaybackManager.getInstance(context).addListener(::onPlaybackStateChanged)
    }

    override fun onDetachedFromWindow() {
        AudioPlaybackManager.getInstance(context).removeListener(::onPlaybackStateChanged)
        super.onDetachedFromWindow()
    }

    private fun onPlaybackStateChanged(currentPlayingItemId: String?, isPlaying: Boolean) {
        // Example: with this item's id "a", a callback ("a", true) shows pause, while ("a", false)
        // or ("b", true) shows play.
        val isCurrentItem = validItem?.id == currentPlayingItemId
        playOverlay.setImageResource(
                if (isCurrentItem && isPlaying)
                    R.drawable.audio_pause_button_inverted
                else
                    R.drawable.audio_play_button_inverted
        )
    }

    fun setFullBleedIntoHeader(fullBleedIntoHeader: Boolean) {
        // Top padding equals the action bar height only on phones with full bleed enabled; every
        // other side, and the top in all other cases, is 0.
        setPadding(0, if (fullBleedIntoHeader && FlipboardManager.instance.isPhone)
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        else
            0, 0, 0)
    }
}
