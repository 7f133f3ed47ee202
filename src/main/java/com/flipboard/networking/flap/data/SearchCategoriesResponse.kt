package com.flipboard.networking.flap.data

import com.google.gson.annotations.SerializedName

/** A section search's answer: its [categories] of results; [items]: every section found, category after category. */
class SearchCategoriesResponse(
    @SerializedName("stream") val categories: List<SearchResultCategory>? = null,
) : FlapResult() {
    val items: List<SearchItemResult>? get() = categories?.flatMap { it.items.orEmpty() }
}
