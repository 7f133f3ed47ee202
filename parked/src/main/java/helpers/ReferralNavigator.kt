package helpers

import ads.ActivityNavigator
import android.content.Context
import android.net.Uri
import flipboard.gui.section.SectionLinkNavigator

/**
 * Opens the full address behind a referral (a shared short link): a section's address
 * (".../section/<remote id>") opens that section, any other address opens as a web page.
 */
object ReferralNavigator {

    private const val SECTION_PATH = "section"

    /** Opens [url] from [navFrom]; [title] names the web page when the address is not a section's. */
    @JvmStatic
    fun open(context: Context, url: String?, navFrom: String, title: String?) {
        if (url.isNullOrBlank()) return
        val sectionId = sectionIdOf(url)
        if (sectionId != null) {
            SectionLinkNavigator.forRemoteId(sectionId).open(context, navFrom)
        } else {
            ActivityNavigator.openGenericFragmentWithUrl(context, title, url, navFrom)
        }
    }

    /** The remote id in a section's address, e.g. "flipboard/topic%2Ftechnology"; null for other addresses. */
    @JvmStatic
    fun sectionIdOf(url: String): String? {
        val path = Uri.parse(url).encodedPath ?: return null
        val marker = "/$SECTION_PATH/"
        val start = path.indexOf(marker)
        if (start < 0) return null
        return path.substring(start + marker.length).takeIf { it.isNotEmpty() }?.let { Uri.decode(it) }
    }
}
