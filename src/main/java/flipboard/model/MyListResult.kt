package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** A page of the user's lists; [pageKey] asks for the next page. */
class MyListResult : FlipboardBaseResponse() {
    var items: List<TopicInfo> = emptyList()
    var pageKey: String? = null
}
