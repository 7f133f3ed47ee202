package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * A checked link from an item to a section (its author, topic, magazine, community, ...), with the
 * remote id the section is opened by and what the link shows.
 */
@Serializable
data class ValidSectionLink(
    /** The linked section's id, e.g. "flipboard/topic%2Ftechnology". */
    val remoteId: String,
    /** Kind of link, e.g. "author", "topic", "magazine", "textLink", "subsection". */
    val type: String? = null,
    /** Kind of feed the section is, e.g. "topic", "magazine", "profile". */
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val private: Boolean = false,
    val authorDisplayName: String? = null,
    val username: String? = null,
    val userId: String? = null,
    /** The web address of the section's source, when it has one. */
    val url: String? = null,
    /** Where the link's words are in the item's text: start index and length. */
    val textRange: List<Int>? = null,
) : Parcelable {
    /** The name the link shows for a person: their display name, else their user name. */
    val name: String? get() = authorDisplayName ?: username

    /** The address of the link's image (its largest), when it has one. */
    val imageUrl: String? get() = image?.run { originalURL ?: mediumURL ?: smallURL }

    override fun describeContents(): Int = 0

    // createFromParcel reads the fields in this order; both must change together.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(remoteId)
        dest.writeString(type)
        dest.writeString(feedType)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeParcelable(image, flags)
        dest.writeString(service)
        dest.writeInt(if (private) 1 else 0)
        dest.writeString(authorDisplayName)
        dest.writeString(username)
        dest.writeString(userId)
        dest.writeString(url)
        dest.writeIntArray(textRange?.toIntArray())
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ValidSectionLink> {
            override fun createFromParcel(parcel: Parcel): ValidSectionLink = ValidSectionLink(
                remoteId = parcel.readString() ?: "",
                type = parcel.readString(),
                feedType = parcel.readString(),
                title = parcel.readString(),
                description = parcel.readString(),
                image = parcel.readParcelable(ValidImage::class.java.classLoader),
                service = parcel.readString(),
                private = parcel.readInt() != 0,
                authorDisplayName = parcel.readString(),
                username = parcel.readString(),
                userId = parcel.readString(),
                url = parcel.readString(),
                textRange = parcel.createIntArray()?.toList(),
            )

            override fun newArray(size: Int): Array<ValidSectionLink?> = arrayOfNulls(size)
        }
    }
}
