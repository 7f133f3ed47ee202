package com.flipboard.data.models

/**
 * A checked link from an item to a section (its author, topic, magazine, community, ...), with the
 * remote id the section is opened by and what the link shows.
 */
data class ValidSectionLink(
    /** The linked section's id, e.g. "flipboard/topic%2Ftechnology". */
    val remoteId: String,
    /** Kind of link, e.g. "author", "topic", "magazine", "textLink", "subsection". */
    val type: String? = null,
    /** Kind of feed the section is, e.g. "topic", "magazine", "profile". */
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val private: Boolean = false,
    val authorDisplayName: String? = null,
    val username: String? = null,
    val userId: String? = null,
    /** The web address of the section's source, when it has one. */
    val url: String? = null,
    /** Where the link's words are in the item's text: start index and length. */
    val textRange: List<Int>? = null,
) {
    /** The name the link shows for a person: their display name, else their user name. */
    val name: String? get() = authorDisplayName ?: username
}
