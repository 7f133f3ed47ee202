package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/** A page of members or contributors; [pageKey] asks for the next page. */
class ContributorsResponse : FlipboardBaseResponse() {
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}
