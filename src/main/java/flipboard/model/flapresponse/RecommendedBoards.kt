package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/** The topics offered to a new user to follow (the editors' picks, with local ones mixed in). */
class RecommendedBoards : FlipboardBaseResponse() {
    var editorialResults: List<TopicInfo>? = null
}
