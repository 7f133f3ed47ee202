package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.Section
import util.DeviceInfo
import kotlin.math.abs

/**
 * An image item on a phone page (R.layout.item_image_phone): the picture with its caption and
 * attribution below. Full bleed, the picture fills its area edge to edge, cropped; otherwise it
 * is fitted inside the page's margins.
 */
class ImageItemViewPhone(context: Context, attrs: AttributeSet?) : PageItemView(context, attrs) {
    private val image: FLMediaView by lazy { findViewById(R.id.item_image) }
    private val caption: TextView by lazy { findViewById(R.id.item_image_caption) }
    private val attribution: TextView by lazy { findViewById(R.id.attribution) }
    private var fullBleed = false
    private var inverted = false

    override fun onBind(section: Section, item: FeedItem) {
        showImage(image, item.availableImage)
        showText(caption, item.title ?: item.strippedExcerptText)
        showText(attribution, attributionOf(item))
        attribution.tag = item
        applyStyle()
    }

    /** Dark page: the caption and attribution turn light. */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        applyStyle()
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
        applyStyle()
    }

    private fun applyStyle() {
        image.setScaleType(if (fullBleed) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER)
        val margin = if (fullBleed) 0 else resources.getDimensionPixelSize(R.dimen.item_space_small)
        image.setPadding(margin, margin, margin, 0)
        val textColor = ContextCompat.getColor(context, if (inverted || fullBleed) R.color.white else R.color.text_primary)
        caption.setTextColor(textColor)
        attribution.setTextColor(textColor)
    }

    companion object {
        /**
         * Whether [item]'s picture can fill an area of [widthFraction] x [heightFraction] of the
         * screen: an image that may be cropped, not marked sensitive, whose shape is within the
         * configured difference of the area's shape.
         */
        @JvmStatic
        fun fitsFullBleed(item: FeedItem, widthFraction: Float, heightFraction: Float): Boolean {
            val picture = item.availableImage ?: return false
            if (item.nsfw > 0 || !picture.canShowFullBleed() || !picture.hasValidDimensions()) return false
            val areaRatio = DeviceInfo.screenWidth() * widthFraction / (DeviceInfo.screenHeight() * heightFraction)
            return abs(picture.aspectRatio() - areaRatio) < AppSettings.current().imageMaxFullBleedRatioDifference
        }
    }
}
