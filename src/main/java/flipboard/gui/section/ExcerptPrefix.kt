package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * What goes before an item's excerpt on a tablet page: the item's author, unless the section is
 * that author's own feed (the section's title already names them); null for none.
 */
fun getExcerptPrefix(section: Section, item: FeedItem): String? =
    item.authorDisplayName?.takeUnless { it.isBlank() || it.equals(section.title, ignoreCase = true) || it == section.author }
