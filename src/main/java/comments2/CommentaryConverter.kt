/*
 * Maps feed items into the comment screen's models. buildCommentParams assembles a CommentItem
 * from a FeedItem and its Section, while the two extension converters turn a FeedItem or a model
 * Commentary into the data-layer Commentary, recursing through referred-by items. Author images
 * and section links pass through toValidImage and toValidSectionLink, and invalid section links
 * are dropped.
 */
package comments2

import ads.getAuthorAttribution
import android.content.Context
import app.commentary.CommentAttribution
import app.commentary.CommentContext
import app.commentary.CommentItem
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.toDisplayText

/**
 * Utility converter functions to map between [FeedItem] (standard model) and [Commentary] (comment item model).
 *
 */
object CommentaryConverter {

    /**
     * Builds the [CommentItem] for [item]; null when its id, social activity id or service is missing.
     */
    fun buildCommentParams(
        context: Context,
        item: FeedItem,
        section: Section,
        isMagazineComment: Boolean,
        navFrom: String,
    ): CommentItem? {

        // For a status item the context comes from its originalItem. If that is null, or the item
        // is not a status, the item itself is used, because the elvis applies to the whole chain.
        val originalItem = item.takeIf { it.isStatus }?.originalItem ?: item
        // Status items attribute to themselves, and other items take getFlipAttributionItem, which
        // may be null; then flipAttribution below is null. When this is the same object as
        // originalItem, isFlipAttribution and isOriginal are true.
        val flipAttribution = if (item.isStatus) item else item.getFlipAttributionItem()

        // Each ?: return null in the argument list leaves the function before the CommentItem is
        // created, so a missing id, social activity id or service yields null. A dateCreated of
        // zero or less becomes null.
        return CommentItem(
            userIsMissingFederation = (item.service == "activity") && !FlipboardManager.instance.currentUser.canLikeActivityItems,
            allowCommenting = item.canReply && !FlipboardManager.instance.currentUser.isReadOnly(),
            itemId = item.id ?: return null,
            socialId = item.socialActivityId ?: return null,
            service = item.service ?: return null,
            serviceBadgeUrl = FlipboardManager.instance.getServiceIcon(item.service),
            contextItem = CommentContext(
                title = originalItem.strippedTitle?.toDisplayText(),
                captionText = originalItem.text?.toDisplayText(),
                sectionLinks = originalItem.sectionLinks?.mapNotNull { it.toValidSectionLink() }?.let { ArrayList(it) },
                attribution = originalItem.getAuthorAttribution(context)?.toDisplayText(),
                imageUrl = originalItem.availableImage?.largestAvailableUrl,
                isStatus = originalItem.isStatus,
                isFlipAttribution = flipAttribution === originalItem,
            ),
            flipAttribution = flipAttribution?.let { attr ->
                CommentAttribution(
                    service = attr.service,
                    text = attr.text?.toDisplayText(),
                    sectionLinks = attr.sectionLinks?.mapNotNull { it.toValidSectionLink() }?.let { ArrayList(it) },
                    authorDisplayName = attr.authorDisplayName,
                    authorImageUrl = attr.authorImage?.largestAvailableUrl,
                    magazineTitle = attr.magazineSectionLink?.title,
                    dateCreated = attr.dateCreated.takeIf { it > 0 },
                    isStatus = originalItem.isStatus,
                    isOriginal = flipAttribution === originalItem,
                )
            },
            sectionIdToReportWhenFlagged = item.getSectionIdToReportWhenFlagged(),
            sectionRemoteId = section.remoteId,
            sectionTitle = section.title,
            isMagazine = isMagazineComment,
            itemSectionGatewayId = item.section?.remoteid,
            navFrom = navFrom,
        )
    }

    /**
     * Convert the standard [FeedItem] to the comment item [Commentary] model.
     */
    fun FeedItem.toCommentary(hidden: Boolean = false, showUrlAsText: Boolean = false): Commentary {
        // With showUrlAsText, a status whose text is null or blank shows its first URL instead:
        // text " " with urls ["u1", "u2"] gives "u1". Non-status items and non-blank text keep
        // text.
        val commentText = if (showUrlAsText) {
            // Held in a local so the isNullOrEmpty check lets first() be called on a non-null
            // list.
            val urlStrings = this.urls
            if (this.text.isNullOrBlank() && this.isStatus && !urlStrings.isNullOrEmpty()) {
                urlStrings.first()
            } else {
                this.text
            }
        } else {
            this.text
        }
        // Referred-by items are converted with default arguments, so nested entries are never
        // hidden and never swap their text for a URL. A null sectionLinks stays null.
        return Commentary(
            id = this.id,
            type = this.type,
            service = this.service,
            text = commentText,
            dateCreated = this.dateCreated,
            authorDisplayName = this.authorDisplayName,
            authorUsername = this.authorUsername,
            authorImage = this.authorImage?.let { it.toValidImage() },
            referredByCommentary = this.referredByItems?.map { it.toCommentary() },
            userId = this.userid,
            sectionLinks = this.sectionLinks?.mapNotNull { it.toValidSectionLink() }?.let { ArrayList(it) },
            sourceURL = this.sourceURL,
            hidden = hidden,
        )
    }

    /**
     * Convert the standard [Commentary] model to the comment item [Commentary] model.
     */
    fun flipboard.model.Commentary.toCommentaryFromModel(): Commentary = Commentary(
        id = this.id,
        type = this.type,
        service = this.service,
        text = this.text,
        dateCreated = this.dateCreated,
        authorDisplayName = this.authorDisplayName,
        authorUsername = this.authorUsername,
        authorDescription = this.authorDescription,
        authorImage = this.authorImage?.toValidImage(),
        referredByCommentary = this.referredByItems?.map { it.toCommentaryFromModel() },
        userId = this.userid,
        sectionLinks = this.sectionLinks?.mapNotNull { it.toValidSectionLink() }?.let { ArrayList(it) },
        sourceURL = this.sourceURL,
        hidden = this.hidden,
    )
}
