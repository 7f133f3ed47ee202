package flipboard.sharepackages

import android.net.Uri

/**
 * What a share of an item is made of, filled in step by step (share.ShareUtils): the item's id and
 * address, its short links (to the story, to its preview, to the section it was shared from), the
 * picture attached, if any, and the text sent.
 */
class SharePackage {
    @JvmField var id: String? = null
    @JvmField var sourceURL: String? = null
    /** The short link to the story itself. */
    @JvmField var shortURL: String? = null
    /** The short link to the story's preview in the app. */
    @JvmField var shortFlipboardPreviewUrl: String? = null
    /** The short link to the section the story was shared from. */
    @JvmField var sectionUrl: String? = null
    /** A picture sent with the share, when there is one. */
    @JvmField var imageUri: Uri? = null
    @JvmField var text: String? = null
}
