package com.flipboard.networking.flap.data

import com.google.gson.annotations.SerializedName

/** A section the server suggests filtering a feed of given topics by: its id and the name it shows. */
data class RecommendedFilterItem(
    @SerializedName("remoteid") val remoteId: String? = null,
    val displayName: String? = null,
)

/** The server's suggested filters for a feed. */
class RecommendedFiltersResponse(val items: List<RecommendedFilterItem>? = null) : FlapResult()
