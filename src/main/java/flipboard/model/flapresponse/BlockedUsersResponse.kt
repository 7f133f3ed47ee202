package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/** The users the user has blocked. */
class BlockedUsersResponse : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
}
