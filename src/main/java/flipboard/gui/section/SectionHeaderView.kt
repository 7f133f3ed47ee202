package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.topicheader.TopicHeaderView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.Section
import flipboard.space.TopicSpaceController

/**
 * The header of a section's flipped page: the page's toolbar ([toolbar]) or, for pages that show
 * none, a title line of their own (a profile, a muted section, a franchise, a topic with its
 * subsection), or a topic's own header on its first page.
 */
class SectionHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private lateinit var titleView: TextView

    /** The page's toolbar, shown at the top of the header; setting another one replaces it. */
    var toolbar: FLToolbar? = null
        set(value) {
            field?.let { removeView(it) }
            field = value
            if (value != null) addView(value, 0)
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        orientation = VERTICAL
        titleView = findViewById(R.id.section_header_title)
    }

    /** A profile's page: the person's name; a tap on it picks among [subsections] when there are some. */
    fun setupProfileHeader(
        section: Section,
        parentSection: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: TopicSpaceController.ParcelableHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    ) {
        showTitle(section.title)
        if (!subsections.isNullOrEmpty()) {
            titleView.setOnClickListener {
                SubsectionPicker(ads.getActivity(this), section, parentSection, subsections, onSubsectionSelected).show()
            }
        }
    }

    /** The topic's header on a topic's first page, made when first needed. */
    private var topicHeader: TopicHeaderView? = null

    /**
     * A topic's first page: the topic's own header ([TopicHeaderView]: its name, followers, follow,
     * personalise, invite and more, and the bar of [subsections]) in place of the title line.
     */
    fun setupTopicHeader(
        section: Section,
        parentSection: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: TopicSpaceController.ParcelableHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    ) {
        titleView.visibility = View.GONE
        val header = topicHeader ?: TopicHeaderView(context).also {
            topicHeader = it
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        header.setItem(section, parentSection, navFrom, subsections, subsectionsBarState, onSubsectionSelected)
    }

    /** A page of a section whose items the user muted: says so. */
    fun setupMutedHeader(section: Section) {
        showTitle(context.getString(R.string.section_header_muted_format, section.title.orEmpty()))
    }

    /** A section's cover page: the cover shows the section itself, so no title line. */
    fun setupCoverHeader(section: Section) {
        titleView.visibility = View.GONE
    }

    /** A page of a franchise (a series of pages the feed groups): its title. */
    fun setupFranchiseHeader(section: Section, franchiseMeta: AdCampaignTracker?) {
        showTitle(franchiseMeta?.title ?: section.title)
    }

    /**
     * A topic's page: [title] (the topic, with the subsection shown) in [color]; a tap on it calls
     * [onTitleClick] (e.g. to pick another subsection), and the header's up button [onUpClickListener].
     */
    fun setTopicTitle(title: CharSequence?, color: Int, onUpClickListener: View.OnClickListener, onTitleClick: () -> Unit) {
        showTitle(title)
        titleView.setTextColor(color)
        titleView.setOnClickListener { onTitleClick() }
        findViewById<View>(R.id.section_header_up_button)?.apply {
            visibility = View.VISIBLE
            setOnClickListener(onUpClickListener)
        }
    }

    private fun showTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
