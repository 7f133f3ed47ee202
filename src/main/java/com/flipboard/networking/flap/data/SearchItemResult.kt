package com.flipboard.networking.flap.data

import com.google.gson.annotations.SerializedName

/** One section a search found: its id, title, image, kind and, for a magazine or profile, its author and counts. */
data class SearchItemResult(
    @SerializedName("remoteid") val remoteId: String? = null,
    val title: String? = null,
    @SerializedName("imageURL") val imageUrl: String? = null,
    @SerializedName("magazineAuthor") val author: String? = null,
    val feedType: String? = null,
    val metricsDisplay: String? = null,
    val magazineMetricsDisplay: String? = null,
)
