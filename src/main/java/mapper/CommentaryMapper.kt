package mapper

import activity.ActivityItem
import com.flipboard.data.models.Commentary
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink

/** Turns the server's activity entries into the [Commentary] the comment screens show. */
object CommentaryMapper {

    /** A comment with its replies (the entry's children), or a like or flip. */
    fun fromActivityItem(item: ActivityItem): Commentary = Commentary(
        id = item.id,
        type = item.type,
        service = item.service,
        text = item.text,
        dateCreated = item.dateCreated,
        authorDisplayName = item.authorDisplayName,
        authorUsername = item.authorUsername,
        authorDescription = item.authorDescription,
        authorImage = item.authorImage?.toValidImage(),
        referredByCommentary = item.children.map { fromActivityItem(it) }.takeIf { it.isNotEmpty() },
        userId = item.userid,
        sectionLinks = item.sectionLinks?.mapNotNull { it.toValidSectionLink() },
        sourceURL = item.sourceURL,
        hidden = item.hidden,
        itemId = item.itemId,
        parentId = item.parent,
    )

    /** An entry of a likes or flips list. */
    fun fromItem(item: ActivityItem): Commentary = fromActivityItem(item)
}
