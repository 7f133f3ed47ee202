package ads

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * True for either follow reason. A null usage map or a missing key gives null, which is not in the
 * list, so the result is false.
 */
fun FeedItem.isFromSocialFollow() =
        additionalUsage?.get("item_why") in listOf("person_follow", "person_follow_like")

/**
 * Flips and likes are told apart only by an exact match.
 */
fun FeedItem.isFromSocialFollowFlip() =
        additionalUsage?.get("item_why") == "person_follow"

fun FeedItem.isFromSocialFollowLike() =
        additionalUsage?.get("item_why") == "person_follow_like"

/**
 * True when the item comes from a follow and its franchise source is not one of the user's sections.
 */
fun FeedItem.isPhantomFollow(): Boolean =
        (additionalUsage?.get("item_why") as? String)?.contains("follow", true) == true &&
                (additionalUsage?.get("franchise_source") as? String)?.let { franchiseSource ->
                    FlipboardManager.instance.currentUser.sections.none { section ->
                        Section.remoteIdsMatch(section.remoteId, franchiseSource)
                    }
                } == true
