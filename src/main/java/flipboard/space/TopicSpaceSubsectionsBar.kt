package flipboard.space

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.tabs.TabLayout
import flipboard.core.R

/**
 * The row of a topic space's subsections (its tabs) over the shown section: one tab a
 * subsection; picking one hands its link to the listener given with [setSubsections]. Hidden until
 * it has subsections; [setShowUnderline] draws a line under it.
 */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val tabs = TabLayout(context).apply { tabMode = TabLayout.MODE_SCROLLABLE }
    private val underline = View(context).apply { setBackgroundResource(R.color.magazine_grid_tile) }
    private var links: List<ValidSectionLink> = emptyList()
    private var onSelected: ((ValidSectionLink) -> Unit)? = null

    /** True once subsections were given. */
    val hasSubsections: Boolean get() = links.isNotEmpty()

    init {
        orientation = VERTICAL
        addView(tabs, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(underline, LayoutParams(LayoutParams.MATCH_PARENT, (resources.displayMetrics.density).toInt().coerceAtLeast(1)))
        visibility = View.GONE
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                links.getOrNull(tab.position)?.let { link -> onSelected?.invoke(link) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    fun setShowUnderline(show: Boolean) {
        underline.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows [subsections] as tabs with the one of remote id [selectedKey] picked (without telling
     * [onSubsectionSelected], which hears the user's picks from then on). [savedStateHolder] is
     * the space's shared state box: the bar keeps nothing in it.
     */
    fun setSubsections(
        subsections: List<ValidSectionLink>,
        selectedKey: String?,
        @Suppress("UNUSED_PARAMETER") savedStateHolder: TopicSpaceController.ParcelableHolder?,
        onSubsectionSelected: (ValidSectionLink) -> Unit,
    ) {
        onSelected = null
        links = subsections
        tabs.removeAllTabs()
        subsections.forEach { link -> tabs.addTab(tabs.newTab().setText(link.title ?: link.remoteId), link.remoteId == selectedKey) }
        onSelected = onSubsectionSelected
        setSubsectionBarVisible(subsections.isNotEmpty())
    }
}
