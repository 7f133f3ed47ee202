/*
 * Shows one recommended-topic row: a title and an optional follower-count subtitle on the left,
 * and a follow button on the right. onMeasure sizes the button first and gives the text views only
 * the width left over, while onLayout stacks the title over the subtitle and pins the button to
 * the right. bind fills in the text. When the current user has a section with the item's remote
 * id, bind also wires the follow button and the row click. Follow clicks are reported through the
 * onFollow callback rather than handled here.
 */
package community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.flipboard.data.models.TopicItem
import utils.StringFormat
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.SectionLinkNavigator
import ads.toCompactCountString
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.withSmallHashHeading
import ui.ViewUtils

class FollowDiscoveryItemView(context: Context) : AdItemViewBase(context) {

    private val titleView: TextView by bindView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_list_item_subtitle)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_list_item_follow_button)
    /**
     * This is the last bound topic, kept so that an onFollow receiver can read which topic the row
     * shows.
     */
    var item: TopicItem<FeedItem>? = null
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    private fun openSection(section: Section, view: View) {
        SectionLinkNavigator.forSection(section).open(context, "follow_discovery")
    }

    private fun onFollowClicked(view: View) {
        onFollow?.invoke(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        // Despite its name, this is the right content edge in local coordinates: the view's width
        // minus the right padding. It limits the left-aligned views and anchors the button.
        val width = right - left - paddingRight
        val paddingTop = paddingTop
        val height = bottom - top - paddingBottom

        // The subtitle's top is paddingTop plus the value returned for the title.
        val bottomOfTitle = paddingTop + AdItemViewBase.layoutFromTop(titleView, paddingTop, paddingLeft, width, 3)
        AdItemViewBase.layoutFromTop(subtitleView, bottomOfTitle, paddingLeft, width, 3)

        AdItemViewBase.layoutFromRight(followButton, width, paddingTop, height, 48)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(followButton, widthMeasureSpec, heightMeasureSpec)
        val buttonWidth = AdItemViewBase.getMeasuredWidthWithMargins(followButton)
        // buttonWidth is passed as width already used, so the text views never extend under the
        // button.
        measureChildWithMargins(titleView, widthMeasureSpec, buttonWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, buttonWidth, heightMeasureSpec, 0)

        // The height fits whichever is taller, the stacked texts or the button. For example, with
        // title 40, subtitle 20, button 48 and padding 8 on each side: 16 + max(60, 48) = 76.
        val height = paddingTop + paddingBottom + Math.max(AdItemViewBase.getMeasuredHeightWithMargins(titleView) + AdItemViewBase.getMeasuredHeightWithMargins(subtitleView), AdItemViewBase.getMeasuredHeightWithMargins(followButton))
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun bind(sectionLinkItem: TopicItem<FeedItem>, parentSection: Section?) {
        item = sectionLinkItem

        val section = FlipboardManager.instance.getCurrentUser().getSectionById(sectionLinkItem.sectionLink.remoteId)
        titleView.text = sectionLinkItem.title?.withSmallHashHeading()

        val followerCount = sectionLinkItem.count
        var subtitleString: String? = null
        // A null or zero count leaves the subtitle null, and setTextOrGone then hides it. A count
        // of 1 uses the singular text, and larger counts go through toCompactCountString.
        if (followerCount != null && followerCount != 0) {

            subtitleString = if (followerCount == 1) {
                context.getString(R.string.follower_list_header_singular)
            } else {
                StringFormat.format(context.getString(R.string.share_this_passion_format, followerCount.toCompactCountString()))
            }
        }
        ViewUtils.setTextOrGone(subtitleView, subtitleString)
        // When the user has no matching section, this call sets up neither the follow button nor
        // the row click.
        if (section != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(section)

            // If the parent section has a remote id, it is passed on as the follow button's feed
            // id.
            parentSection?.remoteId?.let {
                followButton.setFeedId(it)
            }

            followButton.setOnClickListener { onFollowClicked(it) }
            setOnClickListener { openSection(section, it) }
        }
    }
}
