/*
 * Header item with an optional parent section and subsection links, shown as a topic feed header.
 */
package feed.packages

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

internal class SectionHeaderItem(val parentSection: Section?, val subsections: List<ValidSectionLink>?)
	: PackageItem(ViewType.FEED_HEADER_TOPIC, false, false, false), FeedHeaderMarker {
}
