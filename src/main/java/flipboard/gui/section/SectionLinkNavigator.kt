package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import intents.IntentExtras

/**
 * Opens a section from what names it (a section, a link to it in an item, or its remote id): the
 * section screen is started with the section's id, title and kind, where the user came from and,
 * when the link came from an ad or another section, which one.
 */
class SectionLinkNavigator private constructor(
    val remoteId: String,
    val feedType: String?,
    val title: String?,
    val service: String?,
    val imageUrl: String?,
    private val referringAd: Ad? = null,
    private val referringSection: Section? = null,
    private val handedSection: Section? = null,
) {

    /**
     * Starts the section screen. [navFromSectionId] and [navFromItemId] name the section and item
     * the user came from; [itemId] names an item the opened section should show (see
     * FeedItemNavigator.holdItem); [extras] adds the caller's own extras.
     */
    @JvmOverloads
    fun open(
        context: Context,
        navFrom: String?,
        navFromSectionId: String? = null,
        navFromItemId: String? = null,
        itemId: String? = null,
        extras: (Intent.() -> Unit)? = null,
    ) {
        val intent = Intent(context, SectionActivity::class.java)
        intent.putExtra(IntentExtras.EXTRA_SECTION_ID, remoteId)
        IntentExtras.putNavFrom(intent, navFrom)
        title?.let { intent.putExtra(EXTRA_SECTION_TITLE, it) }
        feedType?.let { intent.putExtra(EXTRA_FEED_TYPE, it) }
        service?.let { intent.putExtra(EXTRA_SERVICE, it) }
        imageUrl?.let { intent.putExtra(EXTRA_IMAGE_URL, it) }
        navFromSectionId?.let { intent.putExtra(EXTRA_NAV_FROM_SECTION_ID, it) }
        navFromItemId?.let { intent.putExtra(EXTRA_NAV_FROM_ITEM_ID, it) }
        itemId?.let { intent.putExtra(IntentExtras.EXTRA_CURRENT_ITEM, it) }
        referringAd?.ad_id?.let { intent.putExtra(EXTRA_REFERRING_AD_ID, it) }
        referringSection?.let { intent.putExtra(EXTRA_REFERRING_SECTION_ID, it.remoteId) }
        if (context !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        handedSection?.let { navigation.ActivityRepository.putSection(intent, it) }
        extras?.invoke(intent)
        context.startActivity(intent)
    }

    companion object {
        const val EXTRA_SECTION_TITLE = "extra_section_title"
        const val EXTRA_FEED_TYPE = "extra_feed_type"
        const val EXTRA_SERVICE = "extra_service"
        const val EXTRA_IMAGE_URL = "extra_image_url"
        const val EXTRA_NAV_FROM_SECTION_ID = "extra_nav_from_section_id"
        const val EXTRA_NAV_FROM_ITEM_ID = "extra_nav_from_item_id"
        const val EXTRA_REFERRING_AD_ID = "extra_referring_ad_id"
        const val EXTRA_REFERRING_SECTION_ID = "extra_referring_section_id"

        @JvmStatic
        fun forSection(section: Section): SectionLinkNavigator =
            SectionLinkNavigator(section.remoteId, section.feedType, section.title, section.service, section.imageURL)

        /** A section known by its remote id, e.g. "flipboard/list%2Fvideos%2F42". */
        @JvmStatic
        @JvmOverloads
        fun forRemoteId(
            remoteId: String,
            feedType: String? = null,
            title: String? = null,
            service: String? = null,
            imageUrl: String? = null,
        ): SectionLinkNavigator = SectionLinkNavigator(remoteId, feedType, title, service, imageUrl)

        /** The section a checked link names; [referringAd] and [referringSection] are where the link was shown. */
        @JvmStatic
        @JvmOverloads
        fun create(
            link: ValidSectionLink,
            referringAd: Ad? = null,
            referringSection: Section? = null,
        ): SectionLinkNavigator = SectionLinkNavigator(
            link.remoteId, link.feedType, link.title, link.service, link.image?.originalURL,
            referringAd, referringSection,
        )

        /**
         * A made-up section (internal tools) that shows the given [items], and [sidebar] as its one
         * sidebar group, instead of the server's feed; it is handed to the section screen as it is.
         */
        @JvmStatic
        fun createDebugSection(
            remoteId: String,
            feedType: String?,
            title: String,
            sidebar: List<flipboard.model.FeedItem>?,
            items: List<flipboard.model.FeedItem>?,
        ): SectionLinkNavigator {
            val section = Section(remoteId, feedType, title)
            items?.let { section.items.addAll(it) }
            sidebar?.let { section.sidebarGroups = listOf(flipboard.model.SidebarGroup().apply { this.items = it }) }
            return SectionLinkNavigator(remoteId, feedType, title, null, null, handedSection = section)
        }

        /** The section an item's raw link names. */
        @JvmStatic
        fun create(link: FeedSectionLink): SectionLinkNavigator = SectionLinkNavigator(
            link.remoteid ?: "", link.feedType, link.title, link.service, link.imageURL,
        )
    }
}
