package app.mentions

import app.social.Mention
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

/** The link to a user among [sectionLinks]: the author's profile link, else any link naming a user. */
fun findAuthorLink(sectionLinks: List<ValidSectionLink?>): ValidSectionLink? {
    val links = sectionLinks.filterNotNull()
    return links.firstOrNull { it.type == "author" && it.userId != null } ?: links.firstOrNull { it.userId != null }
}

/** The mention of the user [link] points to; null when the link names no user. */
fun mentionOf(link: ValidSectionLink): Mention? {
    val userId = link.userId ?: return null
    return Mention(
        displayName = link.authorDisplayName ?: link.title ?: link.username ?: userId,
        authorId = userId,
        username = link.username ?: "",
        avatarSmall = link.image?.smallURL,
        avatarMedium = link.image?.mediumURL,
    )
}

/**
 * The mention of a comment's author, for a reply addressed to them: from the author's profile
 * link, else from the comment's own author fields.
 */
fun authorMentionOf(commentary: Commentary): Mention? {
    commentary.sectionLinks?.let { findAuthorLink(it) }?.let { mentionOf(it) }?.let { return it }
    val userId = commentary.userId ?: return null
    return Mention(
        displayName = commentary.authorDisplayName ?: commentary.authorUsername ?: userId,
        authorId = userId,
        username = commentary.authorUsername ?: "",
        avatarSmall = commentary.authorImage?.smallURL,
        avatarMedium = commentary.authorImage?.mediumURL,
    )
}
