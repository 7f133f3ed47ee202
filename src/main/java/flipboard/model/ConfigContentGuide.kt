package flipboard.model

import flipboard.json.ImageLoader

/** The content guide: groups of sections to explore. */
class ConfigContentGuide : ImageLoader() {
    var sections: List<ContentGuideGroup>? = null
}

/** One group of the content guide, or a section in one ([sections] null). */
class ContentGuideGroup : ImageLoader() {
    var title: String? = null
    var remoteid: String? = null
    var groupid: String? = null
    var sections: List<ContentGuideGroup>? = null

    fun isGroup(id: String): Boolean = groupid == id
}
