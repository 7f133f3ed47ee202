package flipboard.model.flapresponse

/** One category of a streamed section search: the same shape as a category of a search stream. */
typealias SectionSearchResponse = flipboard.model.SearchResultCategory
