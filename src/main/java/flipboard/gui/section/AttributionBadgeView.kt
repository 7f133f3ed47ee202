package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import flipboard.core.R
import flipboard.util.ImageManager

/**
 * The small badge on an avatar's corner that says how a row came about: what someone did (added
 * to a magazine, commented, liked) or the service a person or item comes from (its icon, or the
 * fediverse mark).
 */
class AttributionBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** What the badge can show besides a service's icon. */
    enum class Attribution(val drawableRes: Int) {
        ADD(R.drawable.attribution_badge_add),
        COMMENT(R.drawable.attribution_badge_comment),
        LIKE(R.drawable.attribution_badge_like),
        SERVICE_FEDIVERSE(R.drawable.attribution_badge_fediverse),
    }

    fun setAttribution(attribution: Attribution) {
        setImageResource(attribution.drawableRes)
    }

    /** Shows the image at [url] (a service's icon). */
    fun setBadgeUrl(url: String?) {
        ImageManager.newRequestBuilder(context).withImageUrl(url).intoImageView(this)
    }
}
