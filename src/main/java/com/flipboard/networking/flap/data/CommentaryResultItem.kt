package com.flipboard.networking.flap.data

import activity.ActivityItem
import com.google.gson.annotations.SerializedName

/** The likes or flips of one id. */
class CommentaryResultItem {
    var id: String? = null

    @SerializedName("commentary")
    var commentaryItems: List<ActivityItem?>? = null
}
