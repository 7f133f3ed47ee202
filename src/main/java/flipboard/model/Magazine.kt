package flipboard.model

import flipboard.json.ImageLoader

/**
 * A magazine (a section of items that users flip into) or a community group, as the server
 * describes it.
 */
class Magazine : ImageLoader() {
    var remoteid: String = ""
    var title: String? = null
    var description: String? = null
    var feedType: String? = null
    var service: String? = null
    var imageURL: String? = null
    var image: Image? = null
    /** "public" or "private". */
    var magazineVisibility: String? = null
    var magazineContributorsCanInviteOthers: Boolean = false
    /** The target a flip into this magazine names. */
    var magazineTarget: String? = null
    var category: String? = null

    /** Everyone can see it, not only its owner and contributors. */
    val isMagazineVisible: Boolean
        get() = magazineVisibility != "private"
}
