/*
 * See-more row holder that keeps the franchise from the latest bind and, on a row tap, asks the
 * action handler to open the franchise's section link if it has one.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionActionHandler
import ads.normalizeText
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import com.flipboard.data.models.FeedElementResponse

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler)
    : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_see_more, parent, false)) {

    /**
     * A tap before the first bind throws, because the click handler reads this lateinit property.
     */
    private lateinit var franchiseItem: FeedElementResponse<FeedItem>
    private val seeMoreText = itemView.findViewById<TextView>(R.id.package_see_more_text)

    init {
        itemView.setOnClickListener { onSeeMoreClicked(this) }
        // The layout's text is normalized once at construction, not on each bind.
        seeMoreText.text = seeMoreText.text.normalizeText()
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        franchiseItem = (packageItem as SeeMoreItem).franchiseItem
    }

    private fun onSeeMoreClicked(holder: SeeMoreViewHolder) {
        holder.franchiseItem.sectionLink?.let { holder.actionHandler.openSectionLink(it) }
    }
}
