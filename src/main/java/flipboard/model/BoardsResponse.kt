package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The user's boards (custom topic feeds), each as a [TocSection]. */
class BoardsResponse : FlipboardBaseResponse() {
    var results: List<TocSection> = emptyList()
}
