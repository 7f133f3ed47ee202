/*
 * Carries what a comment screen needs about one item: ids, service, section data, a nested
 * CommentContext and an optional CommentAttribution. The Parcelable round trip writes every field
 * in a fixed order. The context is written inline through its own writeToParcel rather than as a
 * tagged parcelable. The attribution sits behind a 0/1 presence flag. Reading mirrors that order
 * field by field.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class CommentItem(
    val userIsMissingFederation: Boolean,
    val allowCommenting: Boolean,
    val itemId: String,
    val socialId: String,
    val service: String,
    val serviceBadgeUrl: String?,
    val contextItem: CommentContext,
    val flipAttribution: CommentAttribution?,
    val sectionIdToReportWhenFlagged: String?,
    val sectionRemoteId: String,
    val sectionTitle: String?,
    val isMagazine: Boolean,
    val itemSectionGatewayId: String?,
    val navFrom: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (userIsMissingFederation) 1 else 0)
        dest.writeInt(if (allowCommenting) 1 else 0)
        dest.writeString(itemId)
        dest.writeString(socialId)
        dest.writeString(service)
        dest.writeString(serviceBadgeUrl)
        // This is written inline without a class tag, so the reader must call
        // CommentContext.CREATOR at this same point instead of readParcelable.
        contextItem.writeToParcel(dest, flags)
        // A leading 0/1 flag marks whether the attribution is present
        if (flipAttribution == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            flipAttribution.writeToParcel(dest, flags)
        }
        dest.writeString(sectionIdToReportWhenFlagged)
        dest.writeString(sectionRemoteId)
        dest.writeString(sectionTitle)
        dest.writeInt(if (isMagazine) 1 else 0)
        dest.writeString(itemSectionGatewayId)
        dest.writeString(navFrom)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommentItem> {
            override fun createFromParcel(parcel: Parcel): CommentItem {
                // Kotlin evaluates these named arguments in source order, so their order here is
                // the read order. It must match writeToParcel line by line, or every later read
                // shifts.
                return CommentItem(
                    userIsMissingFederation = parcel.readInt() != 0,
                    allowCommenting = parcel.readInt() != 0,
                    itemId = parcel.readString()!!,
                    socialId = parcel.readString()!!,
                    service = parcel.readString()!!,
                    serviceBadgeUrl = parcel.readString(),
                    contextItem = CommentContext.CREATOR.createFromParcel(parcel),
                    flipAttribution = if (parcel.readInt() == 0) null else CommentAttribution.CREATOR.createFromParcel(parcel),
                    sectionIdToReportWhenFlagged = parcel.readString(),
                    sectionRemoteId = parcel.readString()!!,
                    sectionTitle = parcel.readString(),
                    isMagazine = parcel.readInt() != 0,
                    itemSectionGatewayId = parcel.readString(),
                    navFrom = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<CommentItem?> = arrayOfNulls(size)
        }
    }
}
