package com.flipboard.data.models

/**
 * A magazine of the current user's, checked: one the user can flip into, with every field the
 * magazine pickers show or sort by (made from the server's model by FlipUsageEvents.convertMagazine).
 */
data class Magazine(
    val title: String,
    /** The magazine's section id, e.g. "flipboard/magazine%2F5001". */
    val remoteId: String,
    val service: String,
    /** The target a flip into this magazine names. */
    val target: String,
    val description: String,
    val imageUrl: String?,
    /** Seconds since the epoch when it was made. */
    val dateCreated: Long,
    /** The id inside [target] (TargetIdParser.parseTargetId). */
    val magazineTargetId: String?,
    /** "public" or "private". */
    val visibility: String,
    val category: String?,
    /** One of the magazines every new user starts with. */
    val isDefault: Boolean,
    /** The owner's user id. */
    val userId: String,
    /** The fediverse exchange it is federated to, when it is. */
    val exchange: String?,
    /** Seconds since the epoch of its last change; 0 when never changed. */
    val dateModified: Long = 0,
) {
    /** Only its owner and contributors can see it. */
    val isPrivate: Boolean get() = visibility == "private"
}
