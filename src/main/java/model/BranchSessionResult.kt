package model

import com.flipboard.data.models.BranchProperties

/**
 * What a Branch session start reports: the section the link points at, the link itself, and
 * whether this is the app's first session.
 */
data class BranchSessionResult(
    val remoteId: String,
    val referringLink: String,
    val isFirstSession: Boolean,
) {
    companion object {
        /** Null unless the session came from a clicked link that names a section. */
        fun from(properties: BranchProperties): BranchSessionResult? {
            if (!properties.clickedBranchLink) return null
            val remoteId = properties.remoteId ?: return null
            return BranchSessionResult(remoteId, properties.referringLink ?: "", properties.isFirstSession)
        }
    }
}
