package com.flipboard.networking.flap.data

import com.google.gson.annotations.SerializedName

/** One category of a search's results (topics, magazines, profiles, feeds) with the sections found in it. */
data class SearchResultCategory(
    val category: String? = null,
    @SerializedName("searchResultItems") val items: List<SearchItemResult>? = null,
)
