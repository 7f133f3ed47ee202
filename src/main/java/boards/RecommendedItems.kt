package boards

import flipboard.model.TopicInfo

/**
 * What the server recommends the user follow next (the customise sheet's "more to follow"): the
 * [topics] under [topicsTitle] and the [magazines] under [magazinesTitle].
 */
class RecommendedItems(
    val topicsTitle: String,
    val magazinesTitle: String,
    val topics: MutableList<TopicInfo> = mutableListOf(),
    val magazines: MutableList<TopicInfo> = mutableListOf(),
)
