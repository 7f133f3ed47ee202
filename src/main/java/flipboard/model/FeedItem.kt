/*
 * Models one feed entry from the server, such as an article, video, group, status or ad, and works
 * out from its raw fields what display, sharing and ad code needs. Type checks compare the `type`
 * string. Attribution logic walks `referredByItems` to choose the primary item, caption and status
 * text. Image helpers pick among `inlineImage`, `albumArtImage` and `image`, recursing into album
 * and inline items. Like and share changes go through `commentary` and the current user's account,
 * then reach weakly held `CommentaryChangedObserver`s on the main thread. Fields marked
 * `@Transient` hold ad objects and view state; equality, which also drives the DiffUtil callback,
 * uses id, the inherited `hashCode` value and the ad instance.
 */
package flipboard.model

import ads.CustomFormatAds
import ads.SocialServiceTypes
import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.recyclerview.widget.DiffUtil
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.section.item.ItemLayout
import flipboard.service.ActivityTypes
import flipboard.service.AdMetricsReporter
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.User
import html.HtmlUtil
import java.lang.ref.WeakReference
import java.util.Locale
import keywords.KeywordPatterns
import kotlin.math.abs
import util.DeviceInfo
import util.LazyDelegate
import util.UrlUtil

class FeedItem : ItemFromServer {
    var itemInsertIndex = 0

    /**
     * Returns a string containing the excerptText with any HTML stripped.
     * Use this instead of accessing excerptText directly as it will null it out after stripping.
     */
    var strippedExcerptText: String? = null
        /**
         * The first read with a non-null `excerptText` strips it, caches the result and clears the
         * source, so later reads serve the cache. If `excerptText` is null at that point, null is
         * returned and the next read tries again. The lock stops a concurrent reader from finding
         * the source already cleared while the cache is still empty, which would give it null.
         */
        @Synchronized
        get() {
            if (field == null) {
                excerptText?.let {
                    field = HtmlUtil.stripHtml(it)
                    excerptText = null
                }
            }

            return field
        }

    @Transient
    var discoModStyle = ItemLayout.CAROUSEL

    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null

    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null

    @Transient
    var hideCaptionInAttribution = false

    /**
     * Computed once, on first access, from `text`; a later change to `text` does not show here.
     * The same holds for `strippedTitle`.
     */
    @delegate:Transient
    val plainText: String? by lazy { text?.let { HtmlUtil.stripHtml(it) } }

    @delegate:Transient
    val strippedTitle: String? by lazy { title?.let { HtmlUtil.stripHtml(it) } }

    constructor() : super()
    constructor(type: String) : super() {
        this.type = type
    }

    /**
     * Builds an author-style item from a section link: the link's title becomes the display name
     * and its user id the `userid`. Only `imageURL` goes into the author `Image`, as the second
     * argument, with every other slot null.
     */
    constructor(link: FeedSectionLink) : super() {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    /**
     * First link whose `isType` matches; null when `sectionLinks` is null or nothing matches. If
     * several links match, the earliest wins.
     */
    private fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        return sectionLinks?.firstOrNull { it.isType(sectionLinkType) }
    }

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")
    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")
    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")
    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")
    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")
    val moreStoriesUserSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStoriesUser")
    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    /**
     * Matches on the raw `type` and `linkType` fields together, not through `isType`, so both must
     * equal exactly.
     */
    val optOutSectionLink: FeedSectionLink?
        get() = sectionLinks?.firstOrNull {
            it.type == "subsection" && it.linkType == "feature"
        }

    /**
     * True only when the service is "googlereader" and the section id is either exactly
     * "googlereader" or starts with "auth/googlereader"; a null section id gives false.
     */
    fun isGoogleReaderItem(): Boolean {
        return "googlereader" == service && ("googlereader" == sectionID || (sectionID?.startsWith("auth/googlereader") ?: false))
    }

    fun hideTimelineDate(): Boolean {
        // A `dateCreated` of 0 hides the date even when the flag is off.
        return hideTimelineDate || dateCreated == 0L
    }

    /**
     * Runs on the main thread. It finds the current user's account for this item's service and
     * records the share on `commentary` with that account's service, id, names and image.
     * Observers are then told. When the user has no such account, nothing changes and no observer
     * is called.
     */
    fun setShared() {
        FlipboardManager.instance.runOnMainThread {
            val user = FlipboardManager.instance.currentUser
            val account = user.findAccount(service)
            if (account != null) {
                val service = account.service
                val userID = account.serviceId
                commentary.setShared(service, userID, account.screenName, account.name, account.profileImage)
                notifyCommentaryChanged()
            }
        }
    }

    private val isComment: Boolean
        get() = "comment" == type
    val isBriefingTopicCard: Boolean
        get() = isType("topic_card")
    val isGroup: Boolean
        get() = isType("group")
    val isMultiPage: Boolean
        get() {
            // A null span, 0 or a negative span all count as not multi-page; compare
            // `getMultiPageSpan`, which reports a missing span as -1.
            val span = customizer?.customizations?.itemRenderHints?.multipageSpan
            return span != null && span > 0
        }
    val isSidebar: Boolean
        get() = isType("sidebar")
    val isAlbum: Boolean
        get() = isType("album")
    val isAudio: Boolean
        get() = isType("audio")
    val isImage: Boolean
        get() = isType("image")
    val isPagebox: Boolean
        get() = isType("pagebox")
    val isPost: Boolean
        get() = isType("post")

    val isSection: Boolean
        get() = isType("section")
    val isSectionCover: Boolean
        get() = isType("sectionCover")
    val isVideo: Boolean
        get() = isType("video")
    val isMraidAd: Boolean
        get() = isType("mraid")
    val isMraidAdx: Boolean
        get() = isType("mraid-adx")
    val isMraidFullBleed: Boolean
        get() = ((isMraidAdx && dfp_ad_sizes?.firstOrNull()?.run { width == 1 && height == 1 } ?: false) ||
                (isMraidAd && size?.run { width == 1 && height == 1 } ?: false))
    val isVideoAd: Boolean
        get() = isCinemaLoop || vast != null
    val isVast: Boolean
        get() = vast != null
    val isCinemaLoop: Boolean
        get() = isType("promotedVideo")
    val isNativeAd: Boolean
        get() = isType("native-ad")
    val isNativeAdx: Boolean
        get() = isType("native-adx")
    val isDfpRedirect: Boolean
        get() = isType("dfp-redirect")
    val isPromotedAction: Boolean
        get() = isType("promotedAction")
    val isDfpCustomTemplateAd: Boolean
        get() = isNativeAdx && dfpNativeCustomTemplateAd != null

    fun isType(type: String): Boolean {
        return this.type == type
    }

    fun isAdWithWebView(): Boolean {
        // Recurses through the `refersTo` chain, so an item that wraps an ad rendered in a web
        // view counts as one too.
        return isMraidAd || isMraidAdx || isNativeAdx || (refersTo?.isAdWithWebView() ?: false)
    }

    val isRecommendedMagazines: Boolean
        get() = "recommendedMagazines" == groupType
    val isRecommendedTopics: Boolean
        get() = "recommendedTopics" == groupType
    val isActivityItem: Boolean
        get() = isType("activity")
    val isStatus: Boolean
        get() = isType("status")

    fun isFromThirdPartyService(): Boolean {
        // Any service other than exactly "flipboard", including a null service, counts as third
        // party.
        return "flipboard" != service
    }

    val isAttributionAdd: Boolean
        get() = !isFromThirdPartyService() && "status" == type
    val isAttributionLike: Boolean
        get() = "like" == type

    fun hasReferredByItems(): Boolean {
        return referredByItems?.isNotEmpty() ?: false
    }

    fun hasReason(): Boolean {
        return reason?.sectionLinks?.isNotEmpty() ?: false
    }

    fun hasItemActionBarAttribution(): Boolean {
        // True when any referring item, comments included, carries an author display name.
        return referredByItems?.any { it.authorDisplayName != null } ?: false
    }

    val isRoundUp: Boolean
        get() {
            // Null and empty lists both give false.
            val similarItems = similarItems ?: return false
            return similarItems.isNotEmpty()
        }

    fun hasSocialContext(): Boolean {
        return isStatus || referredByItems?.isNotEmpty() ?: false
    }

    fun hasServiceItem(): Boolean {
        // Identity check: `primaryItem` falls back to `this` when no non-comment referring item
        // exists.
        return primaryItem !== this
    }

    fun hasRetweetAttribution(): Boolean {
        // True when the primary item leads to a different original through `findOriginal` and its
        // service is not "flipboard". Example: a referring Twitter item whose `original` is set
        // gives true; the same item with service "flipboard" would instead satisfy
        // `hasDoubleChinAttribution`.
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val serviceAttribution = primaryItem.service != null && "flipboard" == primaryItem.service
        return original !== primaryItem && !serviceAttribution
    }

    fun hasDoubleChinAttribution(): Boolean {
        val primaryItem = primaryItem
        val original = primaryItem.findOriginal()
        val serviceAttribution = primaryItem.service != null && "flipboard" == primaryItem.service
        return original !== primaryItem && serviceAttribution
    }

    val isAttributionTweet: Boolean
        get() = "twitter" == service

    val isAttributionYouTube: Boolean
        get() = "youtube.com" == sourceDomain

    fun isAMP(): Boolean {
        return !TextUtils.isEmpty(sourceAMPURL)
    }

    /**
     * Returns null if the primary item is a retweet.
     */
    val captionText: String?
        get() {
            // The checks run in order. A primary item that is a retweet yields null. A primary
            // tweet with a separate original uses this item's own plain text. Next comes the first
            // referring item, if it is not a comment or retweet, has plain text, and that text is
            // not the title ignoring case. Last comes the raw `text` of `captionItem`. Example:
            // title "Hello" and first referrer text "hello" count as a duplicate, so the code
            // falls through to `captionItem`.
            if (primaryItem.isRetweetText) {
                return null
            }
            val hasRedundantAttribution = primaryItem.isAttributionTweet &&
                    !primaryItem.isRetweetText &&
                    primaryItem.findOriginal() != primaryItem
            val firstAttributionItem = referredByItems?.firstOrNull()
            val caption = when {
                hasRedundantAttribution -> plainText
                firstAttributionItem != null
                        && !firstAttributionItem.isType("comment")
                        && !firstAttributionItem.plainText.isNullOrEmpty()
                        && !firstAttributionItem.isRetweetText
                        && (title.isNullOrEmpty()
                        || !title.equals(firstAttributionItem.plainText, ignoreCase = true)) -> {
                    firstAttributionItem.plainText
                }
                else -> captionItem?.text
            } ?: return null
            // Don't return an item that contains only a URL as caption text
            return caption.takeUnless {
                // The whole caption must match the URL pattern to be dropped; a URL inside longer
                // text is kept.
                Patterns.WEB_URL.matcher(it).matches()
            }
        }

    /**
     * @return The first status attribution item, or null if there is no such item.
     */
    fun getFlipAttributionItem(): FeedItem? {
        return referredByItems?.firstOrNull { it.isStatus }
    }

    /**
     * @param user the current user
     * @return true if the current user is the same user as the author of this item.
     */
    fun isAuthor(user: User): Boolean {
        // Compares against the primary item's author, so for an item brought in by a referring
        // item this is that item's author. A uid of "0" never counts as a match.
        val authorUserID = primaryItem.userid
        val currentUserID = user.uid
        return currentUserID != null && "0" != currentUserID && currentUserID == authorUserID
    }

    val captionItem: FeedItem?
        get() {
            // Returns the primary item only when it is a different object, has non-empty plain
            // text, and that text differs from this item's title ignoring case. A null title never
            // equals the text, so the item is returned.
            val item = primaryItem
            val primaryText = item.plainText
            if (item !== this && !TextUtils.isEmpty(primaryText) && !title.equals(primaryText, ignoreCase = true)) {
                return item
            }
            return null
        }

    // The first referring item that is not a comment, or this item
    val primaryItem: FeedItem
        get() = referredByItems?.firstOrNull { !it.isComment } ?: this

    val statusText: String?
        get() {
            // This item's own text wins when it is a status; otherwise the first status among the
            // referring items is used.
            val status = when {
                isStatus -> this
                else -> referredByItems?.firstOrNull { it.isStatus }
            }
            return status?.plainText
        }

    /**
     * @return The user or topic name for this item from either the authorSectionLink or topicSectionLink.
     */
    val topicName: String?
        get() {
            // The author link is preferred; the topic link is used only when no author link
            // exists.
            return (authorSectionLink ?: topicSectionLink)?.title
        }

    val videoUrl: String?
        get() = h264URL ?: videoSiteURL ?: sourceURL

    /** The web page the item opens on (its own source URL, else that of the item it refers to). */
    val webUrl: String?
        get() = sourceURL ?: refersTo?.sourceURL

    val idString: String?
        get() = id?.toString()

    fun isLiked(): Boolean {
        return isLikedOnService(service)
    }

    /**
     * @param service the service to look for a like on
     * @return true if the current user has liked this item on this service
     */
    fun isLikedOnService(service: String?): Boolean {
        // The account is looked up by the given service. The like is then checked on `commentary`
        // with the account's own service and id, not the argument. It gives false when the item is
        // not likeable by this user or the user has no account for the service.
        val flipboardManager = FlipboardManager.instance
        val user = flipboardManager.currentUser
        val account = user.findAccount(service)
        if (isLikeableByUser(user) && account != null) {
            val service = account.service
            val userID = account.serviceId
            return commentary.isLiked(service, userID)
        }
        return false
    }

    fun setLiked(value: Boolean) {
        setLikedOnService(service, value)
    }

    /**
     * @param service The service to like or unlike this item on.
     * @param isLiked If `true`, add a like on this service; if `false`, remove the like.
     */
    fun setLikedOnService(service: String?, isLiked: Boolean) {
        // The commentary changes on the calling thread; only the observer notice is posted to the
        // main thread. That notice is sent only when `setLiked` reports a change, so setting a
        // like that already exists calls no observers.
        val flipboardManager = FlipboardManager.instance
        val user = flipboardManager.currentUser
        if (isLikeableByUser(user)) {
            val account = user.findAccount(service)
            if (account != null) {
                val service = account.service
                val userID = account.serviceId
                if (commentary.setLiked(isLiked, service, userID, account.screenName, account.name, account.profileImage)) {
                    flipboardManager.runOnMainThread {
                        notifyCommentaryChanged()
                    }
                }
            }
        }
    }

    /**
     * @return true if item is from an ActivityPub service.
     */
    val isFromActivityPub: Boolean
        get() = SocialServiceTypes.getTypes().contains(service)

    /**
     * @return true if item is from the bluesky service
     */
    val isFromBluesky: Boolean
        get() = "bluesky" == service

    val isPromoted: Boolean
        get() = adHolder != null || parentGroup?.adHolder != null

    /*
     * Utility methods for reading ad customizer properties (FeedItem.Customizer)
    */
    val customizerVideoUrl: String?
        get() = customizer?.url

    /** The URLs called when the reader taps the item's ad content (its ad's click trackers). */
    val clickTrackingUrls: List<String>?
        get() = flintAd?.click_tracking_urls

    fun getGalleryCustomizations(): List<GalleryCustomizations>? {
        return customizer?.customizations?.itemRenderHints?.galleryLayout
    }

    val isLikeable: Boolean
        get() = canLike && socialActivityId?.isNotBlank() == true

    /**
     * @param user The user that is interacting with the item.
     * @return true if this item is likeable and the provided user may like it.
     */
    fun isLikeableByUser(user: User): Boolean {
        // Items whose service is "activity" also need the user's `canLikeActivityItems`
        // permission. A read-only user can never like.
        return isLikeable && (user.canLikeActivityItems || "activity" != service) && !user.isReadOnly()
    }

    private fun notifyCommentaryChanged() {
        // Iterate over a copy so that cleared references can be removed from the list
        for (ref in commentaryChangedObservers.toList()) {
            val observer = ref.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(ref)
            }
        }
    }

    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyDelegate { ArrayList<WeakReference<CommentaryChangedObserver>>(5) }

    fun addObserver(observer: CommentaryChangedObserver) {
        // compare the referents, since each WeakReference is a distinct object
        val contains = commentaryChangedObservers.firstOrNull { observer === it.get() }
        if (contains == null) {
            commentaryChangedObservers.add(WeakReference(observer))
        }
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being scanned.
        val weakRefs = commentaryChangedObservers.filter { it.get() === observer }
        for (weakRef in weakRefs) {
            commentaryChangedObservers.remove(weakRef)
        }
    }

    @Transient
    var hideAvatar: Boolean = false

    @delegate:Transient
    var commentary: CommentaryResult.Item<FeedItem> by LazyDelegate { CommentaryResult.Item() }

    /**
     * Sets new commentary on this item, replacing the entire set.
     */
    fun setNewCommentary(commentary: CommentaryResult.Item<FeedItem>?) {
        setNewCommentary(commentary, true)
    }

    fun setNewCommentary(commentary: CommentaryResult.Item<FeedItem>?, reset: Boolean) {
        // A null argument does nothing and calls no observer. With `reset`, facepile entries from
        // the old commentary are added into the incoming object when it has none of its own, and
        // that object then replaces the current one. Without `reset`, every incoming entry is
        // appended to the current list with no duplicate check. Observers are notified in both
        // cases.
        if (commentary != null) {
            FlipboardManager.instance.runOnMainThread {
                if (reset) {
                    // if the new commentary has no facepile entries, carry over the previous ones
                    val hasFacepile = commentary.commentary.any { comment ->
                        comment.isFacepile()
                    }
                    if (!hasFacepile) {
                        for (item in this.commentary.commentary) {
                            if (item.isFacepile()) {
                                commentary.commentary.add(item)
                            }
                        }
                    }
                    this.commentary = commentary
                } else
                    this.commentary.commentary.addAll(commentary.commentary)
                notifyCommentaryChanged()
            }
        }
    }

    fun setActivity(activity: CommentaryResult.Item<FeedItem>?, activityExpires: Long) {
        if (activity != null) {
            FlipboardManager.instance.runOnMainThread {
                // The expiry is stored even when nothing changed. The change check runs before the
                // merge, because afterwards the comparison would be made against the merged
                // result. Observers hear only of real changes.
                this.activityExpires = activityExpires
                val hasChanged = commentary.hasChanged(activity)
                commentary = commentary.mergeInto(activity)
                if (hasChanged) {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    @Transient
    private var activityExpires: Long = 0

    fun shouldFetchActivity(now: Long): Boolean {
        return activityExpires <= now
    }

    fun canFetchActivity(): Boolean {
        return ActivityTypes.FETCHABLE_TYPES.contains(type) && canFetchCommentary
    }

    fun canShareUrl(): Boolean {
        return this.canShareLink && !this.sourceURL.isNullOrEmpty()
    }

    companion object {
        const val CONTENT_QUALITY_HIGH = "high"

        val diffUtilItemCallback by lazy {
            // Items match by id alone, so two items with null ids count as the same. Contents use
            // `equals`, which also compares the inherited hash value and the ad object by
            // identity. The same id with a new ad instance therefore counts as the same item with
            // changed contents.
            object : DiffUtil.ItemCallback<FeedItem>() {
                override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    return oldItem.id == newItem.id
                }

                override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    return oldItem == newItem
                }
            }
        }
    }

    fun getInlineH264VideoItem(): FeedItem? {
        return inlineItems?.firstOrNull {
            // Takes the first inline video with an H.264 URL; items with width or height below 0
            // are skipped.
            it.isVideo && it.h264URL != null && it.width > -1 && it.height > -1
        }
    }

    fun getInlineH264OrYoutubeVideoItem(): FeedItem? {
        return inlineItems?.firstOrNull {
            // Also accepts a YouTube item when it has a page URL. The size check applies to both
            // kinds.
            it.isVideo &&
                    (it.h264URL != null ||
                            "youtube.com" == it.sourceDomain && it.sourceURL != null) && it.width > -1 && it.height > -1
        }
    }

    fun getAdMetricValues(): AdMetricValues? {
        // Values set on the item itself win over those of its ad.
        return this.metricValues ?: this.flintAd?.metric_values
    }

    fun getDfpMediaContent(): MediaContent? {
        // The unified native ad's media is used only when it is non-null. Otherwise the
        // custom-format ad's media is used, and null comes back when neither ad is attached.
        dfpUnifiedNativeAd?.let {
            it.mediaContent?.let { content ->
                return content
            }
        }

        dfpNativeCustomTemplateAd?.let {
            return CustomFormatAds.getMediaContent(it)
        }

        return null
    }

    fun getImageUrl(): String? {
        // For a video with a poster, the poster's `image` value is returned even if it is null,
        // without trying the other images.
        if (this.isVideo && posterImage != null) {
            return posterImage?.image
        }
        if (this.isAlbum) {
            items?.let {
                // Albums take the first non-null URL found by recursing into their items. If every
                // child yields null, the item's own images are used.
                it.mapNotNull { item -> item.getImageUrl() }.run {
                    if (this.isNotEmpty()) {
                        return this[0]
                    }
                }
            }
        }

        // Size outranks source here: every medium URL is tried before any large one, and every
        // large one before any small one.
        return inlineImage?.mediumURL
                ?: albumArtImage?.mediumURL
                ?: image?.mediumURL
                ?: inlineImage?.largeURL
                ?: albumArtImage?.largeURL
                ?: image?.largeURL
                ?: inlineImage?.smallURL
                ?: albumArtImage?.smallURL
                ?: image?.smallURL
    }

    fun getBestUrl(width: Int, height: Int): String? {
          // Uses the same image `availableImage` chooses, and gives null when there is none.
          availableImage?.run {
              val largeUrl = this.largeURL
              // return the largeUrl if it's an animated gif (would otherwise be resized into a static image)
              val bestUrl = largeUrl?.takeIf {
                  UrlUtil.getMimeType(null, UrlUtil.getExtension(it))?.endsWith("gif") == true
              }
              return bestUrl ?: getBestFitUrl(width, height)
          }

        return null
    }

    fun getLargestUrl(): String? {
        // Passing the largest possible size lets `getBestFitUrl` choose with no upper bound.
        return getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)
    }

    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && canLike
    }

    fun canUnlike(service: ConfigService): Boolean {
        // Unlike needs everything like needs, plus unlike support on both the service and the
        // item.
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    fun isLikeSubtype(): Boolean {
        return "like" == subtype
    }

    fun canShowOnCover(): Boolean {
        // Unlike `availableImage`, this does not check `isValid`; any of the three images can
        // allow it.
        return inlineImage?.canShowOnCover() == true
                || albumArtImage?.canShowOnCover() == true
                || image?.canShowOnCover() == true
    }

    val brandSafetyKeywords: Set<String>
        get() {
            // A LinkedHashSet keeps insertion order: title words come first, then keywords from
            // `items`, then from `inlineItems`, each gathered by the same getter recursively. Each
            // word is cleaned of non-word characters and lowercased in the default locale before
            // it is added, so words that differ only in case or punctuation merge into one entry.
            // Useless words are removed once all words are merged.
            val brandSafetyKeywordSet = LinkedHashSet<String>()
            strippedTitle?.let { title ->
                brandSafetyKeywordSet.addAll(KeywordPatterns.wordSeparator.split(title, 0).map {
                    KeywordPatterns.nonWordCharacters.replace(it, "").lowercase(Locale.getDefault())
                })
            }
            items?.forEach {
                brandSafetyKeywordSet.addAll(it.brandSafetyKeywords)
            }
            inlineItems?.forEach {
                brandSafetyKeywordSet.addAll(it.brandSafetyKeywords)
            }
            removeUselessWords(brandSafetyKeywordSet)
            return brandSafetyKeywordSet
        }

    val brandSafetyAdjacentTopics: Set<String>
        get() {
            // Starts from this item's topic tags and adds those of every nested item and inline
            // item, recursively.
            val brandSafetyAdjacentTopics = mutableSetOf<String>()
            brandSafetyAdjacentTopics.addAll(relatedTopicTags)
            items?.forEach {
                brandSafetyAdjacentTopics.addAll(it.brandSafetyAdjacentTopics)
            }
            inlineItems?.forEach {
                brandSafetyAdjacentTopics.addAll(it.brandSafetyAdjacentTopics)
            }

            return brandSafetyAdjacentTopics
        }

    val brandSafetyTags: Set<String>
        get() {
            return mutableSetOf<String>().also { tags ->
                additionalUsage?.get("brandSafety")
                        ?.let {
                            (it as? ArrayList<String>)?.toSet()
                        }?.run {
                            tags.addAll(this)
                        }
                items?.forEach {
                    tags.addAll(it.brandSafetyTags)
                }
                inlineItems?.forEach {
                    tags.addAll(it.brandSafetyTags)
                }
            }
        }

    val relatedTopicTags: List<String>
        get() = relatedTopics.map { it.topicTag }

    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: emptyList()

    /**
     * Removes the configured 'useless' words for the current language from the keywords
     * used for brand safety targeting.
     *
     * @param mutableKeywordSet keywords to remove the useless words from
     */
    private fun removeUselessWords(mutableKeywordSet: MutableSet<String>) {
        // Looks up the list by the default locale's language code, such as "en". A language with
        // no entry removes nothing. The words are lowercased the same way as the keywords so that
        // they match.
        val uselessWords = AppSettings.current().adBrandSafetyUselessWords[Locale.getDefault().language] ?: emptyList()
        mutableKeywordSet.removeAll(uselessWords.map { it.lowercase(Locale.getDefault()) })
    }

    /**
     * Returns an image to display, with priority being given to an inlineImage, followed by an albumArtImage and finally the image.
     */
    /** Who the item's picture is by (its credit line), when the picture names one. */
    val imageAttribution: String? get() = availableImage?.attribution

    val availableImage: Image?
        get() {
            // Sections and section covers use the section's tile image without a validity check.
            // Videos never yield null: an invalid or missing poster becomes a placeholder. Albums
            // first try the first valid image found by recursing into their items.
            return when {
                isSection || isSectionCover -> section?.tileImage

                isVideo -> {
                    posterImage?.takeIf { it.isValid() } ?: Image.createPlaceholder()
                }

                else -> {
                    val albumImage = if (this.isAlbum) {
                        items?.asSequence()?.map { it.availableImage }?.firstOrNull { it != null && it.isValid() }
                    } else {
                        null
                    }
                    albumImage ?: listOf(inlineImage, albumArtImage, image).firstOrNull {
                        it != null && it.isValid()
                    }
                }
            }
        }

    val originalWidth: Int
        get() = availableImage?.original_width ?: 0

    val originalHeight: Int
        get() = availableImage?.original_height ?: 0

    fun getOverlayCustomizations(): List<OverlayCustomizations>? {
        return getItemRenderHints()?.overlays
    }

    fun getItemRenderHints(): CustomizationsRenderHints? {
        return customizer?.customizations?.itemRenderHints
    }

    fun getMinDfpAdWidth(): Int {
        // Each of these four getters reads `dfp_ad_sizes` and falls back to a fixed value when the
        // list is null or empty. Example: sizes 320×50 and 300×250 give min width 300, min height
        // 50, max width 320 and max height 250.
        dfp_ad_sizes?.let {
            it.minOfOrNull { it.width }?.run {
                return this
            }
        }

        return 300
    }

    fun getMinDfpAdHeight(): Int {
        dfp_ad_sizes?.let {
            it.minOfOrNull { it.height }?.run {
                return this
            }
        }

        return 250
    }

    fun getMaxDfpAdWidth(): Int {
        dfp_ad_sizes?.let {
            it.maxOfOrNull { it.width }?.run {
                return this
            }
        }

        return 300
    }

    fun getMaxDfpAdHeight(): Int {
        dfp_ad_sizes?.let {
            it.maxOfOrNull { it.height }?.run {
                return this
            }
        }

        return 250
    }

    /**
     * Merges this item's additionalUsage with that of its parent groups; parent values win.
     */
    fun findAdditionalUsage(): Map<String, Any>? {
        // Walks up through `parentGroup` recursively. Later `putAll` calls overwrite earlier keys,
        // so the outermost group's value wins. The result is never null; an empty map comes back
        // when no level has data.
        val result = LinkedHashMap<String, Any>()
        additionalUsage?.let {
            result.putAll(it)
        }
        val parentAdditionalUsage = parentGroup?.findAdditionalUsage()
        parentAdditionalUsage?.let {
            result.putAll(it)
        }
        return result
    }

    fun isStoryBoard(): Boolean {
        // Phones only; the same group render hint on a tablet gives false.
        return FlipboardManager.instance.isPhone && "carousel" == groupRenderHints?.preferredLayoutStyle
    }

    val isStoryboardSection: Boolean
        get() = isSection && "bundle" == section?.feedType

    fun isRateMe(): Boolean {
        return isType("synthetic-rate-me")
    }

    val originalItem: FeedItem?
        get() = original ?: originalFlip

    fun findOriginal(): FeedItem {
        // At each step `original` is followed before `originalFlip`, until an item has neither. An
        // item with neither returns itself.
        return original?.findOriginal() ?: originalFlip?.findOriginal() ?: this
    }

    fun getSectionIdToReportWhenFlagged(): String? {
        // The first reason link's remote id wins; the item's own section id is the fallback.
        var sectionId = reason?.sectionLinks?.firstOrNull()?.remoteid
        if (sectionId == null)
            sectionId = sectionID

        // items from coverstories are reported by their author's section
        if ("auth/flipboard/coverstories" == sectionId) {
            // The primary item is used unless it has no section links while this item has some.
            // Its author link's remote id replaces the section id only when non-empty; otherwise
            // the coverstories id is kept.
            val item = run {
                val items = primaryItem.sectionLinks
                if (items.isNullOrEmpty() && sectionLinks?.isNotEmpty() == true) this else primaryItem
            }
            item.authorSectionLink?.remoteid?.run {
                if (this.isNotEmpty()) {
                    sectionId = this
                }
            }
        }

        return sectionId
    }

    fun getCroppableImages(maxImagesToGet: Int): List<Image> {
        // This item always comes first, followed by its inline image items in order. Null images
        // and those marked no-crop are dropped before the limit is applied. A limit of 0 gives an
        // empty list, and a negative one makes `take` throw.
        val croppableItems = mutableListOf(this) + (inlineItems?.filter { it.isImage } ?: listOf())
        return croppableItems.map { it.availableImage }
                .filterNotNull()
                .filterNot { it.noCrop() }
                .take(maxImagesToGet)
    }

    val imageCount: Int
        get() {
            // Counts the same images `getCroppableImages` would return with no limit: the cover
            // image if croppable, plus each croppable inline image.
            val coverImageCount = availableImage?.run {
                if (noCrop()) 0 else 1
            } ?: 0
            val inlineImageCount = inlineItems?.count {
                it.isImage && it.availableImage?.noCrop() == false
            } ?: 0
            return coverImageCount + inlineImageCount
        }

    fun canShowFullBleedImage(widthFraction: Float, heightFraction: Float): Boolean {
        // No image, or any nsfw value above 0, gives false.
        val image = availableImage ?: return false
        if (nsfw > 0) {
            return false
        }

        val density = FlipboardManager.instance.resources.displayMetrics.density

        // Screen pixels are turned into dp so they can be compared with the image's original size.
        // Example: a 1080×1920 screen at density 3 with fractions 1 and 0.5 needs an image at
        // least 360×320, and a ratio within the configured difference of 1.125.
        val widthInDP = DeviceInfo.screenWidth() * widthFraction / density
        val heightInDP = DeviceInfo.screenHeight() * heightFraction / density
        return if (image.original_width >= widthInDP && image.original_height >= heightInDP) {
            image.canShowFullBleed() && abs(image.aspectRatio() - (widthInDP / heightInDP)) < AppSettings.current().imageMaxFullBleedRatioDifference
        } else {
            false
        }
    }

    /**
     * true if this item's source domain may be muted by the user
     */
    val canMute: Boolean
        get() {
            // A null or blank domain can never be muted; the immune list is matched exactly.
            val domain = sourceDomain
            return domain != null && !domain.isBlank() && !AppSettings.current().muteImmuneDomainList.contains(domain)
        }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    fun getMultiPageSpan(): Int {
        // Returns -1 when no span is set.
        return customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
    }

    /**
     * @return The first attribution item that is a status, like or tweet,
     * or null if there is no such item.
     */
    val firstAttributionItem: FeedItem?
        get() {
            // Comments and other referring types are skipped; the first status, like or tweet in
            // list order wins.
            return referredByItems?.firstOrNull { reference ->
                reference.isStatus
                        || reference.isAttributionLike
                        || reference.isAttributionTweet
            }
        }

    fun isDiscoMod(): Boolean {
        // Phones only, and only for groups whose render hint asks for the discovery module layout.
        return FlipboardManager.instance.isPhone && isGroup && (groupRenderHints?.run {
            "discoveryModule" == preferredLayoutStyle
        } ?: false)
    }

    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null

    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null

    val flintAd: Ad?
        get() = adHolder?.ad

    @Transient
    var adHolder: AdMetricsReporter.AdSlotHolder? = null

    @Transient
    var advertiserName: String? = null

    var logoUrl: String? = null
    /** The ad's choices icon ("why this ad") and the page it opens. */
    var adChoicesImage: String? = null
    var adChoicesClickUrl: String? = null

    /** A video ad's background colour as the server gives it (e.g. "#1A1A1A"), behind the ad and its page's header. */
    var backgroundColor: String? = null

    /** A video ad's text colour as the server gives it (e.g. "#FFFFFF"), for its title and text on [backgroundColor]. */
    var textColor: String? = null

    /** A video ad's caption, shown under the video. */
    var caption: String? = null

    /** A video ad's call to action (e.g. "Learn more"), under either name the ad server uses. */
    var cta_text: String? = null
    var callToActionText: String? = null

    var sponsor: String? = null

    @Transient
    var sponsorUrl: String? = null

    @Transient
    var sponsoredBy: String? = null

    @Transient
    var presentedBy: String? = null

    @Transient
    var sponsoredUrlClickout: Boolean = false

    @Transient
    var isBrandSafetyAd: Boolean = false

    /** The item is shown as an ad, without the caret that opens its menu. */
    @Transient
    var hideCaretIcon: Boolean = false

    @Transient
    var isSponsoredByBrand: Boolean = false

    /**
     * Read by `isPromoted` and `findAdditionalUsage`, which reach the enclosing group through it.
     */
    @Transient
    var parentGroup: FeedItem? = null

    @Transient
    var positionInFeed: Int? = null

    /**
     * Check if this [FeedItem] is a match for [other] by comparing their source URLs
     * (or the AMP URLs if [other] is AMP), falling back to the [FeedItem.refersTo] item's URL.
     */
    fun hasSameSourceUrl(other: FeedItem): Boolean {
        // The caller's item decides which URLs are compared: AMP URLs when it is AMP, page URLs
        // otherwise. Each side falls back to its `refersTo` item. Example: when the other item is
        // AMP with AMP URL X and this item only has X on `refersTo`, the result is true. A null
        // URL on this side always gives false.
        val thisSourceUrl = if (other.isAMP()) {
            sourceAMPURL ?: refersTo?.sourceAMPURL
        } else {
            sourceURL ?: refersTo?.sourceURL
        }
        val newFeedItemSourceUrl = if (other.isAMP()) {
            other.sourceAMPURL ?: other.refersTo?.sourceAMPURL
        } else {
            other.sourceURL ?: other.refersTo?.sourceURL
        }
        return thisSourceUrl != null && thisSourceUrl == newFeedItemSourceUrl
    }

    fun socialServiceName(): String? {
        // A Flipboard social id takes priority over the item's `service`.
        return if (flipboardSocialId != null) {
            "flipboard"
        } else service
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // Identity returns true at once. Otherwise the id, the inherited `hashCode` value and the
        // ad instance, compared by identity, must all match.
        return other is FeedItem && other.id == id && hashCode == other.hashCode && flintAd === other.flintAd
    }

    override fun hashCode(): Int {
        // Combines the same three values `equals` compares, so equal items hash alike. A missing
        // id or ad adds 0 for that part.
        val result = ((id?.hashCode() ?: 0) * 31 + hashCode.hashCode()) * 31
        return result + (flintAd?.hashCode() ?: 0)
    }

}
