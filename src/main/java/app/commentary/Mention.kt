/*
 * Builds reply targets from either a commentary or a comment attribution. Each target exposes a
 * display name, an optional author mention and the quoted text, all computed once in the
 * constructor.
 */
package app.commentary

import app.social.Mention as AuthorMention
import app.mentions.authorMentionOf
import app.mentions.findAuthorLink
import app.mentions.mentionOf
import com.flipboard.data.models.Commentary

sealed class ReplyTarget(val name: String?, val authorMention: AuthorMention?, val text: String?) {
    /**
     * A null commentary keeps only the name and leaves both the mention and the text null.
     */
    class CommentaryMention(val commentary: Commentary?, name: String?) :
        ReplyTarget(name, if(commentary != null) authorMentionOf(commentary) else null, commentary?.text)

    /**
     * The name comes from authorDisplayName. A null at any step of the mention chain leaves
     * authorMention null.
     */
    class AttributionMention(private val attribution: CommentAttribution) :
        ReplyTarget(
            attribution.authorDisplayName,
            // Only attributions from the "flipboard" service carry an author mention.
            (if (attribution.service == "flipboard") attribution else null)
                ?.sectionLinks?.let { target -> findAuthorLink(target) }?.let { user -> mentionOf(user) },
            attribution.text
        )
}
