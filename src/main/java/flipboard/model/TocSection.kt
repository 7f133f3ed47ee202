package flipboard.model

import flipboard.json.ImageLoader

/**
 * A section as the server describes it, e.g. in an item that stands for a section.
 */
class TocSection : ImageLoader() {
    /** Kind of feed, e.g. "bundle" for a storyboard. */
    var feedType: String? = null
    var tileImage: Image? = null
}
