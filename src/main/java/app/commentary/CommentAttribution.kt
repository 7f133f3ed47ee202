package app.commentary

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import com.flipboard.data.models.ValidSectionLink

/**
 * Who flipped or posted the item the comments are on, as the comment screen's attribution row
 * shows it: the author, their caption with its links, the magazine it went into and when.
 */
@Serializable
data class CommentAttribution(
    val service: String?,
    /** The caption or status text. */
    val text: String?,
    val sectionLinks: List<ValidSectionLink?>?,
    val authorDisplayName: String?,
    val authorImageUrl: String?,
    val magazineTitle: String?,
    /** Seconds since the epoch; null when unknown. */
    val dateCreated: Long?,
    /** True when the item is a status (a note). */
    val isStatus: Boolean,
    /** True when the attribution is the item itself, not a flip of it. */
    val isOriginal: Boolean,
) : Parcelable {

    /** Notes (statuses) show on the note surfaces. */
    val isNote: Boolean get() = isStatus

    /** The note the comments are on; its caption is already the context header. */
    val isPrimaryNote: Boolean get() = isStatus && isOriginal

    override fun describeContents(): Int = 0

    // CREATOR reads the fields in this order; both must change together.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(service)
        dest.writeString(text)
        if (sectionLinks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sectionLinks.size)
            sectionLinks.forEach { dest.writeParcelable(it, flags) }
        }
        dest.writeString(authorDisplayName)
        dest.writeString(authorImageUrl)
        dest.writeString(magazineTitle)
        dest.writeLong(dateCreated ?: -1L)
        dest.writeInt(if (isStatus) 1 else 0)
        dest.writeInt(if (isOriginal) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommentAttribution> {
            override fun createFromParcel(parcel: Parcel): CommentAttribution {
                val service = parcel.readString()
                val text = parcel.readString()
                val sectionLinks = if (parcel.readInt() == 0) null else {
                    val count = parcel.readInt()
                    ArrayList<ValidSectionLink?>(count).apply {
                        repeat(count) { add(parcel.readParcelable(CommentAttribution::class.java.classLoader)) }
                    }
                }
                return CommentAttribution(
                    service = service,
                    text = text,
                    sectionLinks = sectionLinks,
                    authorDisplayName = parcel.readString(),
                    authorImageUrl = parcel.readString(),
                    magazineTitle = parcel.readString(),
                    dateCreated = parcel.readLong().takeIf { it >= 0 },
                    isStatus = parcel.readInt() != 0,
                    isOriginal = parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<CommentAttribution?> = arrayOfNulls(size)
        }
    }
}
