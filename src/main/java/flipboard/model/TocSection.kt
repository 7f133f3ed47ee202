package flipboard.model

import flipboard.json.ImageLoader

/**
 * A section as the server describes it, e.g. in an item that stands for a section.
 */
class TocSection : ImageLoader() {
    /** Kind of feed, e.g. "bundle" for a storyboard. */
    var remoteid: String? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    @com.google.gson.annotations.SerializedName("private")
    var _private: Boolean = false
    /** How many items or followers the section has, when the server says. */
    var count: Int? = null
    /** True while the section shows a live stream. */
    var isLive: Boolean = false
    var feedType: String? = null
    var tileImage: Image? = null
}
