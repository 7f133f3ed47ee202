package network

import com.google.gson.annotations.SerializedName

/** The server's answer to a search: its results by category (for a profile search, the users). */
class ProfileSearchResult {
    @SerializedName("stream")
    var categories: List<Category> = emptyList()

    class Category {
        var category: String? = null

        @SerializedName("searchResultItems")
        var items: List<Item> = emptyList()
    }

    /** One user found. */
    class Item {
        @SerializedName("title")
        var displayName: String? = null

        @SerializedName("userid")
        var authorId: String? = null
        var username: String? = null
        var verified: Boolean = false

        @SerializedName("imageURL")
        var avatarSmall: String? = null

        @SerializedName("imageURLMedium")
        var avatarMedium: String? = null
    }
}
