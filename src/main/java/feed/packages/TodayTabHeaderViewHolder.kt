/*
 * Binds the today-tab header. The title is a greeting built from the context on every bind, not
 * taken from the item. The description comes from the section cover item, which bind requires and
 * casts to.
 */
package feed.packages

import ads.BylineFormatter
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.service.Section
import ui.ViewUtils.setTextOrGone

internal class TodayTabHeaderViewHolder(parent: ViewGroup)
	: PackageItemViewHolder(LayoutInflater
		.from(parent.context)
		.inflate(R.layout.feed_header_today_tab, parent, false)) {

	private val titleView: TextView = itemView.findViewById(R.id.feed_header_today_tab_title)
	private val descriptionView: TextView = itemView.findViewById(R.id.feed_header_today_tab_description)

	private lateinit var sectionHeaderItem: SectionCoverPackageItem

	override fun bind(packageItem: PackageItem, section: Section) {
		// Any other package item type throws a ClassCastException here.
		sectionHeaderItem = packageItem as SectionCoverPackageItem

		val context = itemView.context
		titleView.text = BylineFormatter.buildGreeting(context)
		descriptionView.setTextOrGone(sectionHeaderItem.description)
	}
}
