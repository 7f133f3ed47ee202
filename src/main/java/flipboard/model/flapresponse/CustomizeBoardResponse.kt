package flipboard.model.flapresponse

/** The groups of topics that can be added to a board built on one topic. */
class CustomizeBoardResponse : FlipboardBaseResponse() {
    var groups: List<TopicGroup> = emptyList()
}
