package flipboard.model

import flipboard.json.ImageLoader

/**
 * How the server wants a group laid out.
 */
class FeedItemRenderHints : ImageLoader() {
    /** E.g. "carousel", "discoveryModule", "equalStack", "threeUpCover", "fourUpGrid". */
    var preferredLayoutStyle: String? = null
    /** The picture shown over the group's header (a promoted collection's). */
    var headerImage: Image? = null
}
