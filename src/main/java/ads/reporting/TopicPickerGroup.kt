package ads.reporting

import flipboard.model.TopicInfo

/**
 * One group of the topic picker: a header [title] (and an optional [subtitle]) over its [topics]
 * (topics and magazines, told apart by their feed type). A group that is not [expanded] shows its
 * first few entries and a "more" toggle; [followed] marks a group of what the user already follows.
 */
class TopicPickerGroup(
    val title: String?,
    val subtitle: String?,
    var expanded: Boolean,
    val followed: Boolean,
    val topics: List<TopicInfo>,
) {
    val topicItems: List<TopicInfo> get() = topics.filter { it.feedType != "magazine" }
    val magazineItems: List<TopicInfo> get() = topics.filter { it.feedType == "magazine" }

    /** Each kind opens on its own ("more topics", "more magazines"). */
    var topicsExpanded: Boolean = expanded
    var magazinesExpanded: Boolean = expanded
}
