package ads

import Rd.v_2
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import java.util.Locale

fun FeedItem.canSaveFeedImage(): Boolean {
    val image = availableImage
    val canSave = canSaveImage && image != null && image.canSaveImage
    // Items without a source URL can never be saved, whatever the image allows.
    val url = sourceURL ?: return false
    val domain = v_2.k.f(url)?.i()
    return when (domain) {
        // With no domain, only the item and image flags decide.
        null -> canSave
        else -> canSave && AppSettings.current().photoSaveDomainBlacklist.none {
            domain.lowercase(Locale.getDefault()) == it.lowercase(Locale.getDefault()).replaceFirst(Regex("^www\\."), "")
        }
    }
}
