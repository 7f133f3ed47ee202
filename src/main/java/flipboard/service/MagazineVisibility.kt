package flipboard.service

import com.google.gson.annotations.SerializedName

/**
 * Who can see a magazine: everyone, or only its owner and contributors. [key] is the value the
 * server reads and writes ("public" or "private").
 */
enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    companion object {
        /** The visibility a server value names; anything else reads as public. */
        fun fromKey(key: String?): MagazineVisibility =
            if (key == privateMagazine.key) privateMagazine else publicMagazine
    }
}
