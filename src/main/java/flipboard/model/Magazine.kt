package flipboard.model

import flipboard.json.ImageLoader
import flipboard.service.MagazineVisibility

/**
 * A magazine (a section of items that users flip into) or a community group, as the server
 * describes it.
 */
class Magazine() : ImageLoader() {
    var remoteid: String = ""
    var title: String? = null
    var description: String? = null
    var feedType: String? = null
    var service: String? = null
    var imageURL: String? = null
    var image: Image? = null
    /** Who can see it; null when the server did not say (read as public). */
    var magazineVisibility: MagazineVisibility? = null
    var magazineContributorsCanInviteOthers: Boolean = false
    /** The target a flip into this magazine names, and the id its edits are sent for. */
    var magazineTarget: String? = null
    var category: String? = null
    /** The category the owner filed it under. */
    var magazineCategory: String? = null
    /** One of the magazines every new user starts with. */
    var magazineIsDefault: Boolean = false
    /** Seconds since the epoch when it was made. */
    var magazineDateCreated: Long = 0
    /** Seconds since the epoch of its last change (a flip or an edit); 0 when never changed. */
    var magazineDateModified: Long = 0
    /** The magazine's owner. */
    var author: Author = Author()
    /** The fediverse exchange the magazine is federated to, when it is. */
    var exchange: String? = null
    /** A stand-in entry of a magazine list (no magazine of its own on the server), opened by its title. */
    @JvmField
    var isDummyMagazine: Boolean = false

    /** The magazine a link names (e.g. the magazine a share went into), as far as the link tells. */
    constructor(link: FeedSectionLink) : this() {
        remoteid = link.remoteid ?: ""
        title = link.title
        description = link.description
        feedType = link.feedType
        service = link.service
        imageURL = link.imageURL
        image = link.image
        if (link._private) magazineVisibility = MagazineVisibility.privateMagazine
    }

    /** Everyone can see it, not only its owner and contributors. */
    val isMagazineVisible: Boolean
        get() = magazineVisibility != MagazineVisibility.privateMagazine
}
