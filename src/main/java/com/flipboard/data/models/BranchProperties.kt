package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Branch's referring params as JSON: the link's own properties (see BranchLinkProperties) and the
 * session keys Branch adds.
 */
@Serializable
class BranchProperties(
    @SerialName("remote_id") val remoteId: String? = null,
    @SerialName("from_user") val fromUser: String? = null,
    @SerialName("from_user_id") val fromUserId: String? = null,
    @SerialName("from_user_name") val fromUserName: String? = null,
    @SerialName("section_title") val sectionTitle: String? = null,
    @SerialName("from_user_image") val fromUserImage: String? = null,
    @SerialName("\$desktop_url") val desktopUrl: String? = null,
    @SerialName("+clicked_branch_link") val clickedBranchLink: Boolean = false,
    @SerialName("+is_first_session") val isFirstSession: Boolean = false,
    @SerialName("~referring_link") val referringLink: String? = null,
)
