package model

import com.flipboard.data.models.BranchProperties

/**
 * A Branch referral: the section it invites to and the user who shared it. The same fields go out
 * as the link's properties when a user shares a section, and come back as the referring params
 * when someone opens the link.
 */
data class BranchReferralProperties(
    /** The shared section's remote id (a topic, magazine or profile). */
    val remoteId: String,
    val sectionTitle: String,
    /** The sharing user's profile section, or their service when they have none. */
    val fromUser: String,
    val fromUserId: String?,
    val fromUserName: String,
    val fromUserImage: String?,
    /** Where the link leads on the web. */
    val desktopUrl: String?,
) {
    companion object {
        /** Null when the params name no section or no sharing user. */
        fun from(properties: BranchProperties): BranchReferralProperties? {
            val remoteId = properties.remoteId ?: return null
            val fromUser = properties.fromUser ?: return null
            return BranchReferralProperties(
                remoteId,
                properties.sectionTitle ?: "",
                fromUser,
                properties.fromUserId,
                properties.fromUserName ?: "",
                properties.fromUserImage,
                properties.desktopUrl,
            )
        }
    }
}
