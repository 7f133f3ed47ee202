package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The categories of a section search, each with its matching sections. */
class SearchResultStream : FlipboardBaseResponse() {
    var stream: List<SearchResultCategory> = emptyList()
}
