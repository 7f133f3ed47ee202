/*
 * Holds the display context of an item being commented on: title, caption, section links,
 * attribution, image URL and two flags. It can be serialized and passed through an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel share one fixed field order, so a change to either
 * must be made in both. The nullable list goes out as a presence flag, then a count, then each
 * element. Booleans travel as 1 or 0 ints.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import com.flipboard.data.models.ValidSectionLink

@Serializable
data class CommentContext(
    val title: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink?>?,
    val attribution: String?,
    val imageUrl: String?,
    val isStatus: Boolean,
    val isFlipAttribution: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun toString(): String =
        "CommentContextItem(title=$title, captionText=$captionText, sectionLinks=$sectionLinks, " +
            "attribution=$attribution, imageUrl=$imageUrl, isStatus=$isStatus, isFlipAttribution=$isFlipAttribution)"

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(captionText)
        // A leading 0/1 flag marks whether the list is present
        if (sectionLinks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The count goes before the elements so the reader knows how many to read and can
            // presize its list. For example, two links write 1, 2, link, link.
            dest.writeInt(sectionLinks.size)
            // Each element, null included, goes through writeParcelable, so null entries in the
            // list survive the round trip.
            sectionLinks.forEach { dest.writeParcelable(it, flags) }
        }
        dest.writeString(attribution)
        dest.writeString(imageUrl)
        dest.writeInt(if (isStatus) 1 else 0)
        dest.writeInt(if (isFlipAttribution) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommentContext> {
            override fun createFromParcel(parcel: Parcel): CommentContext {
                val title = parcel.readString()
                val captionText = parcel.readString()
                // This mirrors the write order exactly: a 0 flag yields a null list, and otherwise
                // the count is read next.
                val sectionLinks = if (parcel.readInt() == 0) null else {
                    val count = parcel.readInt()
                    ArrayList<ValidSectionLink?>(count).apply {
                        // Elements are read with this class's class loader, which must be able to
                        // load ValidSectionLink.
                        repeat(count) { add(parcel.readParcelable(CommentContext::class.java.classLoader)) }
                    }
                }
                val attribution = parcel.readString()
                val imageUrl = parcel.readString()
                // Any nonzero int reads as true, not just 1.
                val isStatus = parcel.readInt() != 0
                val isFlip = parcel.readInt() != 0
                return CommentContext(title, captionText, sectionLinks, attribution, imageUrl, isStatus, isFlip)
            }

            override fun newArray(size: Int): Array<CommentContext?> = arrayOfNulls(size)
        }
    }
}
