package flipboard.model.flapresponse

import flipboard.json.ImageLoader
import flipboard.model.TopicInfo

/** One titled group of topics offered when customizing a board. */
class TopicGroup : ImageLoader() {
    var title: String? = null
    var topics: List<TopicInfo> = emptyList()
}
