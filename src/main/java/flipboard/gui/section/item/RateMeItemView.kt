package flipboard.gui.section.item

import ads.getActivity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.ServiceDialogs
import utils.RateMeHelper

/**
 * The feed's rate-me page (R.layout.item_rate_me): asks the user to rate the app in the store.
 * "Rate" records the answer and opens the store page; "No thanks" records that the user does not
 * want to be asked again; "Later" only puts the question away. Being shown counts as an ask.
 */
class RateMeItemView(context: Context, attrs: AttributeSet?) : PageItemView(context, attrs) {
    private val question: View by lazy { findViewById(R.id.item_rate_me_content) }
    private val thanks: TextView by lazy { findViewById(R.id.item_rate_me_thanks) }

    override fun onBind(section: Section, item: FeedItem) {
        RateMeHelper.markAsked()
        question.visibility = View.VISIBLE
        thanks.visibility = View.GONE
        findViewById<View>(R.id.item_rate_me_rate).setOnClickListener {
            RateMeHelper.setAnswer(RateMeHelper.STATE_RATED)
            ServiceDialogs.openStorePage(getActivity())
            answered()
        }
        findViewById<View>(R.id.item_rate_me_never).setOnClickListener {
            RateMeHelper.setAnswer(RateMeHelper.STATE_DECLINED)
            answered()
        }
        findViewById<View>(R.id.item_rate_me_later).setOnClickListener { answered() }
    }

    private fun answered() {
        question.visibility = View.GONE
        thanks.visibility = View.VISIBLE
    }

    /** The page's buttons take the taps; the item itself opens nothing. */
    override fun isSelectable(): Boolean = false
}
