package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * A topic shown as a rounded tag, outlined when not selected and filled when selected (topic
 * pickers toggle the selection; item views show it selected).
 */
class TopicTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (background == null) setBackgroundResource(R.drawable.topic_tag_background)
        gravity = Gravity.CENTER
        maxLines = 1
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.white),
            ContextCompat.getColor(context, R.color.text_black)
        )
        setTextColor(ColorStateList(states, colors))
    }

    /** Shows [title] as the tag's text, with a leading '#'; null empties the tag. */
    fun setTopicText(title: String?) {
        text = title?.let { if (it.startsWith("#")) it else "#$it" }
    }

    /**
     * Shows the topic [link] of [item] (in [section]); a tap opens the topic's section.
     */
    fun bind(section: flipboard.service.Section, item: flipboard.model.FeedItem, link: flipboard.model.FeedSectionLink) {
        setTopicText(link.title)
        setOnClickListener {
            flipboard.gui.section.SectionLinkNavigator.create(link).open(context, "topic_tag")
        }
    }

    private var touchScalingEnabled = false

    /** When enabled, the tag shrinks a little while it is pressed, so a tap shows. */
    fun setTouchScalingEnabled(enabled: Boolean) {
        touchScalingEnabled = enabled
        if (!enabled) {
            scaleX = 1f
            scaleY = 1f
        }
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        if (touchScalingEnabled) {
            val scale = if (pressed) PRESSED_SCALE else 1f
            scaleX = scale
            scaleY = scale
        }
    }

    private companion object {
        const val PRESSED_SCALE = 0.95f
    }
}
