package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The feed's "recommended magazines" group: its title over the magazines in a sideways carousel
 * ([MagazineFeedAdapter]: cover, title, owner, follow button). A tapped cover opens the magazine.
 */
class RecommendedMagazinesItemView(context: Context) : PageItemView(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_recommended_magazines, this, true)
    }

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    private val title: TextView = findViewById(R.id.item_recommended_magazines_title)
    private val list: RecyclerView = findViewById(R.id.item_recommended_magazines_list)

    init {
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun onBind(section: Section, item: FeedItem) {
        showText(title, item.title ?: context.getString(R.string.recommended_magazines_title))
        list.adapter = MagazineFeedAdapter(section, item.items.orEmpty())
    }

    /** Taps go to the magazines. */
    override fun isSelectable(): Boolean = false
}
