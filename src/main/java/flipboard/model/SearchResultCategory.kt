package flipboard.model

/** One category of search results with its items: the same shape as a streamed search response. */
typealias SearchResultCategory = flipboard.model.flapresponse.SectionSearchResponse
