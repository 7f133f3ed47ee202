package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A page of users (e.g. followers); [pageKey] asks for the next page. */
class UserListResult : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}
