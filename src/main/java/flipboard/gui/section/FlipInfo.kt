/*
 * Describes what a flip targets: a feed item with an optional external service id, a section, or a
 * URL, each carrying an optional topic name.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

sealed class FlipInfo(val topicName: String?) {
    class ItemInfo(val item: FeedItem, val externalServiceId: String? = null, topicName: String? = null) : flipboard.gui.section.FlipInfo(topicName)
    class SectionInfo(val section: Section, topicName: String? = null) : flipboard.gui.section.FlipInfo(topicName)
    class UrlInfo(val url: String, topicName: String? = null) : flipboard.gui.section.FlipInfo(topicName)
}
