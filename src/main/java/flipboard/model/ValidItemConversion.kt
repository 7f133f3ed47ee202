package flipboard.model

import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.AudioItem
import com.flipboard.data.models.BasicItem
import com.flipboard.data.models.CoverAuthor
import com.flipboard.data.models.CoverItem
import com.flipboard.data.models.FeedElementResponse
import com.flipboard.data.models.GalleryItem
import com.flipboard.data.models.ImageItem
import com.flipboard.data.models.ItemWrapper
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.YouTubeItem
import com.flipboard.data.models.StatusFeedItem
import com.flipboard.data.models.TopicItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.ValidSectionLink

/**
 * The item typed for display, or null when it can't be shown: a section without an id, an image
 * item without a usable picture, or an unknown kind without a title or text. A status about
 * another item becomes that item, carrying the status. [isInGroup] marks a group's child.
 */
fun FeedItem.toValidItem(isInGroup: Boolean = false): ValidItem<FeedItem>? = when {
    isSectionCover -> CoverItem(
        this,
        section?.remoteid ?: sectionID ?: "",
        (section?.remoteid ?: sectionID ?: "").removePrefix("auth/"),
        availableImage?.toValidImage(),
        strippedTitle,
        description ?: plainText,
        CoverAuthor(authorDisplayName, authorSectionLink?.toValidSectionLink(), authorImage?.toValidImage(), authorUsername),
    )
    isGroup -> FeedElementResponse(this, isInGroup)
    isSection -> sectionLinkOfSection()?.let { TopicItem(this, it, isInGroup) }
    isStatus -> {
        val status = StatusFeedItem(this, isInGroup)
        refersTo?.toValidItem(isInGroup)?.also { it.status = status } ?: status
    }
    isVideo -> if (isAttributionYouTube) YouTubeItem(this, isInGroup) else MediaItem(this, isInGroup)
    isAudio -> AudioItem(this, isInGroup)
    isImage -> availableImage?.toValidImage()?.let { ImageItem(this, it, isInGroup) }
    isAlbum -> GalleryItem(this, isInGroup)
    isPost -> ArticleItem(this, isInGroup)
    refersTo != null -> refersTo?.toValidItem(isInGroup)?.let { ItemWrapper(this, it) }
    title != null || text != null -> BasicItem(this, isInGroup)
    else -> null
}

/** The link to the section [this] item stands for (a subsection tab, a section item), null without an id. */
fun FeedItem.toValidSectionLink(): ValidSectionLink? = sectionLinkOfSection()

/** The link to the section an item of type "section" stands for, null without an id. */
private fun FeedItem.sectionLinkOfSection(): ValidSectionLink? {
    val tocSection = section
    val remoteId = tocSection?.remoteid ?: return sectionLinks?.firstNotNullOfOrNull { it.toValidSectionLink() }
    return ValidSectionLink(
        remoteId,
        type = "section",
        feedType = tocSection.feedType,
        title = tocSection.title ?: strippedTitle,
        description = tocSection.description,
        image = tocSection.tileImage?.toValidImage(),
        service = tocSection.service ?: service,
        private = tocSection._private,
        url = sourceURL,
    )
}

/** The link checked: null when it has no remote id to open. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid?.takeIf { it.isNotBlank() } ?: return null
    return ValidSectionLink(
        id,
        type = type,
        feedType = feedType,
        title = title,
        description = description,
        image = imageURL?.let { ValidImage.create(mediumURL = it) },
        service = service,
        private = _private,
        authorDisplayName = title,
        username = username,
        userId = userID,
        url = sourceURL,
        textRange = textRange,
    )
}

/** The picture checked: null when it has no usable address. */
fun Image.toValidImage(): ValidImage? = ValidImage.create(
    originalURL = originalURL,
    smallURL = smallURL,
    mediumURL = mediumURL,
    largeURL = largeURL,
    xlargeURL = xlargeURL,
    originalWidth = original_width.takeIf { it > 0 } ?: 1200,
    originalHeight = original_height.takeIf { it > 0 } ?: 1600,
    attribution = attribution,
    canSaveImage = canSaveImage,
    dominantColors = dominantColors,
    isSuitableForFullPage = canShowFullBleed(),
    isStill = isStill,
    focus = getFocus(),
    noCrop = noCrop(),
)

/** A link to [this] section, as the screens that open sections take it. */
fun flipboard.service.Section.toValidSectionLink(): ValidSectionLink = ValidSectionLink(
    remoteId,
    type = "section",
    feedType = feedType,
    title = title,
    image = imageURL?.let { ValidImage.create(mediumURL = it) },
    service = service,
    private = isPrivate,
)
