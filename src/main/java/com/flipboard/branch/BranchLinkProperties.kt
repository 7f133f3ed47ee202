package com.flipboard.branch

import model.BranchReferralProperties

import kb.e_2

/**
 * Builds Branch link properties from the values of [BranchReferralProperties].
 */
internal fun BranchReferralProperties.toLinkProperties(): e_2 {
    return e_2().apply {
        a("remote_id", remoteId)
        a("from_user", fromUser)
        a("from_user_id", fromUserId)
        a("from_user_name", fromUserName)
        a("section_title", sectionTitle)
        // Some of these might be null
        fromUserImage?.let { a("from_user_image", it) }
        // The dollar sign is escaped, so the key is the literal "$desktop_url" and not a string
        // template.
        desktopUrl?.let { a("\$desktop_url", it) }
    }
}
