package flipboard.service

import com.google.gson.InstanceCreator
import flipboard.json.JsonParser
import rxutil.observeOnMain

/**
 * The server's configuration values, one object for the whole app. Until the server's copy is
 * read ([load]) the defaults below apply. Reached as [current] and its other forms: `getInstance()`,
 * `config()`, `getConfig()`, `get()`, `instance`, `instance()`, `getSettings()` and
 * `getConfigSetting()`.
 */
class AppSettings {

    /**
     * How far an image's aspect ratio may differ from that of its area for it to be shown full
     * bleed.
     */
    var imageMaxFullBleedRatioDifference: Float = 0.3f

    /** What the app asks to read when signing in with Facebook (comma-separated permissions). */
    var facebookSingleSignOnReadPermissions: String = "public_profile,email"

    /** Offers signing in with a Samsung account, on devices that have one. */
    var enableSamsungSso: Boolean = true

    /** The most sections the home carousel holds (the favorites). */
    var maxFavoritesCount: Int = 30

    /** The fewest characters a new account password may have. */
    var passwordMinLength: Int = 6

    /** Domains whose items' images may not be saved to the device. */
    var photoSaveDomainBlacklist: List<String> = emptyList()

    /** Source domains that the user cannot mute. */
    var muteImmuneDomainList: List<String> = emptyList()

    /** Per language code, words left out of the keywords sent for ad brand safety. */
    var adBrandSafetyUselessWords: Map<String, List<String>> = emptyMap()

    /**
     * The oldest app version the server serves brand safe ads to ("4.3.28"); none: brand safety
     * is off.
     */
    var adBrandSafetyMinAppVersion: String? = null

    /** Which kinds of ad are placed only beside brand safe content (the server's settings). */
    var useBrandSafetyWithNativeSystemTemplateAds: Boolean = false
    /** Taps on the blank parts of an ad network's native ad do not count as clicks on it. */
    var disableWhitespaceTapsInDFPNativeAds: Boolean = false
    var useBrandSafetyWithFullscreenBannerAds: Boolean = false
    var useBrandSafetyWith300x250BannerAds: Boolean = false
    var useBrandSafetyWith300x600BannerAds: Boolean = false
    var useBrandSafetyWith360x470BannerAds: Boolean = false

    /** How many pages ahead of the reader an ad is prepared, in the flipping feed. */
    var adPrep: Int = 2

    /** How many items ahead of the reader an ad is prepared, in the vertical (NGL) feed. */
    var adPrepNGL: Int = 2

    /** Over how many pages an ad may be placed, in the flipping feed (1 at least). */
    var adInsertionRange: Int = 1

    /** Over how many items an ad may be placed, in the vertical (NGL) feed (1 at least). */
    var adInsertionRangeNGL: Int = 1

    /** The oldest app version that may make invitation (Branch) links, e.g. "4.3.0". */
    var enableBranchSdkMinAppVersion: String? = null

    /** Sections the user may customise offer the personalize button even where they could not add items. */
    var personalizeEnabled: Boolean = false

    /** Ad reports go without the ad's screenshot and data. */
    var disableAdReportAttachmentUpload: Boolean = false

    /** Ads offer no report button. */
    var disableAdReportButton: Boolean = false

    /** Video ads (VAST) may be shown in the feeds. */
    var enableVastAds: Boolean = true

    /** Video ads from the ad network (GAM) may be shown in the feeds. */
    var enableDfpVideoAds: Boolean = true

    /** Seconds after a persistent video ad is shown before another may be (its frequency cap). */
    var showPersistentVideoTimeoutSeconds: Int = 300

    /** Whether ad requests go without the identity envelope (the envelope SDK is not used). */
    var disableSelmeMexUnifiedId: Boolean = false

    /** The server turns off the consent prompt for the EU's rules (GDPR). */
    var disableConsentGDPR: Boolean = false

    /** The server turns off the consent prompt for the US states' rules (CCPA). */
    var disableConsentCCPA: Boolean = false

    /** The pages the About and Settings screens open for the legal texts. */
    var privacyPolicyURLString: String = "https://about.example/privacy"
    var termsOfUseURLString: String = "https://about.example/terms"
    /** When the privacy policy last changed, in seconds since 1970; users who saw it before are told once. */
    var privacyPolicyUpdatedTimestamp: Long = 0

    /** The account help page (forgotten user name or password), shown in the in-app web page. */
    var accountHelpURLString: String = "https://about.example/account-help"

    /** The community guidelines page, linked from the warning shown before posting a comment that may hurt others. */
    var communityGuidelinesURLString: String = "https://about.example/community-guidelines"

    /** How many viewed items the view history keeps; past it the oldest views go. */
    var historyMaxItemCount: Int = 200

    /** True to show the app's own tooltips instead of asking the user-comms service for them. */
    var disableUserCommsApi: Boolean = false

    /**
     * The kinds of push notification the user may switch, in groups, for the notification settings;
     * null when the server offers none (the settings then leave the row out).
     */
    var pushNotificationSettingsGrouped: List<flipboard.model.NotificationSettingGroup>? = null
    /** Local topics: how often the location is asked for (ms), whether never, and the locales they are offered in. */
    var locationIntervalMs: Long = 15 * 60 * 1000L
    var disableLocationMonitoring: Boolean = false
    var locationAvailableLocales: List<String> = listOf("en_US")

    /** Topic spaces with subsections use the scrolling layout even where it is not enabled. */
    var forceNglForTopicSpaces: Boolean = false

    /** The explore page's video home: its groups, the videos a carousel shows at most, and the section that opens the local TV screen. */
    var flipboardTvHomeContentsNoSub: List<flipboard.model.FlipboardTvContentGroup> = emptyList()
    var flipboardTVMaxItemsToShow: Int = 10
    var flipboardTvLocalRemoteId: String? = null

    /** From how many items down a jump to the top offers to go back (continue where you left off). */
    var undoScrollToTopThreshold: Int = 10

    /** Least time between two asks for the notifications permission. */
    var pushNotificationPermissionDialogCooldownMillis: Long = 7 * 24 * 60 * 60 * 1000L
    /** Image hosts whose domain is not shown as an image's attribution. */
    var imageAttributionDomainBlacklist: List<String> = emptyList()

    /** Shows the app's own statuses (notes) with the Compose status view in the feeds. */
    var enableVenetiaNotes: Boolean = false
    /** Whether the app's web views run the pages' JavaScript. */
    var enableWebViewJavascript: Boolean = true

    /**
     * How old an item screen's saved state may be and still be restored; older state closes the
     * screen instead. Default 6 hours.
     */
    var itemStateRestoreMaximumAgeIntervalMillis: Long = 6 * 60 * 60 * 1000L

    /** Emails of users whose sessions write extra diagnostics to crash reports. */
    var debugUsers: List<String> = emptyList()

    /** Seconds a banner in the article viewer is shown before the next is queried; 0 or less: never replaced. */
    var detailBannerAdRefreshIntervalSeconds: Int = 60

    /** Hosts whose pages may start media in the web view without a user gesture. */
    var domainsToAllowAutoPlayInWebView: List<String> = emptyList()

    /** Endings of video file addresses the app's own player plays. */
    var allowedVideoFileExtensions: List<String> = listOf(".mp4", ".m4v", ".3gp", ".webm", ".m3u8")

    /** The app's download page, added to shared items', sections' and packages' mails. */
    var appDownloadUrlForShareItem: String = "https://about.example/app"
    var appDownloadUrlForShareMagazine: String = "https://about.example/app"
    /** The image a magazine or section without an image of its own shows (none: no image). */
    var defaultMagazineImageURLString: String? = null
    var appDownloadUrlForSharePackage: String = "https://about.example/app"

    /** The oldest app version that asks for an ad before a video (pre-roll); none: no pre-roll ads. */
    var prerollVideoMinAppVersion: String? = "4.0.0"

    /** Videos shorter than this (seconds) get no pre-roll ad; a video of unknown length may. */
    var prerollVideoAdMinContentDuration: Int = 30

    /** The fewest seconds between the start of one pre-roll ad and the next. */
    var prerollVideoAdPacingMinSecondsBetweenAds: Int = 300

    /** Past the pacing minimum, the percentage of videos that ask for a pre-roll ad. */
    var prerollVideoAdPacingPercentToCallAd: Int = 50

    /** Video types (MIME) the app's own player plays. */
    var allowedVideoMimeTypes: List<String> = listOf("video/mp4", "video/3gpp", "video/webm", "application/x-mpegURL", "application/vnd.apple.mpegurl")
    /** In For You's customise sheet: the most topics a search shows. */
    var forYouSearchTopicDisplayCount: Int = 5

    /** In For You's customise sheet: the most magazines a search shows. */
    var forYouSearchMagazineDisplayCount: Int = 5

    /** In For You's customise sheet: how many topics the server recommends to follow. */
    var forYouRecommendedTopicDisplayCount: Int = 15

    /** The server offers the reader view (an article's text alone), except in the locales listed (Locale.toString(), e.g. "en_US"). */
    var readerEnabled: Boolean = false
    var readerLocaleBlacklist: List<String> = emptyList()

    /** The server has the reader view's edu popup shown to those who never opened the reader view. */
    var readerEduEnabled: Boolean = false

    /** In For You's customise sheet: how many magazines the server recommends to follow. */
    var forYouRecommendedMagazineDisplayCount: Int = 9

    /**
     * The oldest app version the ad network (GAM) serves each kind of ad to, in the feeds and in
     * briefings; none: that kind is not requested. Banners: per size ("300x250", "300x600",
     * "360x470", and "1x1" for the full-page format).
     */
    var dfpMinAppVersionNative: String? = "4.0.0"
    var dfpMinAppVersionNativeBriefing: String? = null
    var dfpMinAppVersionNativeCustomTemplate: String? = "4.0.0"
    var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
    var dfpMinAppVersionLegacyVideoCustomTemplate: String? = "4.0.0"
    var dfpMinAppVersionLegacyVideoCustomTemplateBriefing: String? = null
    var dfpMinAppVersionPromotedStoryboardCustomTemplate: String? = "4.0.0"
    var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = "4.0.0"
    var dfpMinAppVersionPromotedContentCustomTemplate: String? = "4.0.0"
    var dfpMinAppVersionFSACustomTemplate: String? = "4.0.0"
    var dfpMinAppVersionBanner: Map<String, String> = listOf("300x250", "300x600", "360x470", "1x1").associateWith { "4.0.0" }
    var dfpMinAppVersionBannerBriefing: Map<String, String> = emptyMap()

    /** Seconds an ad network request may take before the slot gives up on it. */
    var dfpMraidAdsTimeoutSeconds: Int = 5

    /** No bids are asked of the second ad exchange (Amazon) before a square ad request. */
    var disableAmazonTAM: Boolean = false
    var disableAmazonTAMBriefing: Boolean = true

    /**
     * Who counts as a happy user ([ads.HappyUserTracker]): at least this many days and detail
     * (article) views since their last crash, a locale of their own when [happyUserHasOwnLocale]
     * asks for it, and at least [activeUserMinimumAppUsesLastPeriod] app launches within the last
     * [activeUserMinimumAppUsesPeriod] days.
     */
    var happyUserMinimumDaysSinceLastCrash: Int = 7
    var happyUserMinimumDetailViewsSinceLastCrash: Int = 10
    var happyUserHasOwnLocale: Boolean = false
    var activeUserMinimumAppUsesLastPeriod: Int = 5
    var activeUserMinimumAppUsesPeriod: Int = 14

    companion object {
        private val settings = AppSettings()

        /**
         * Reads the server's copy of the settings (its static file config.json) over these values,
         * on the main thread; the values it leaves out, and all of them when the fetch fails, stay.
         */
        @JvmStatic
        fun load() {
            val reader = JsonParser.gson().newBuilder().registerTypeAdapter(AppSettings::class.java, InstanceCreator { settings }).create()
            FlipboardManager.instance.flapClient.fetchFile("config.json", null, null).observeOnMain()
                .subscribe({ response -> response.body()?.string()?.let { reader.fromJson(it, AppSettings::class.java) } }, { })
        }

        @JvmStatic
        @get:JvmName("currentInstance")
        val instance: AppSettings
            get() = settings

        @JvmStatic
        fun current(): AppSettings = settings

        @JvmStatic
        fun getInstance(): AppSettings = settings

        @JvmStatic
        fun instance(): AppSettings = settings

        @JvmStatic
        fun config(): AppSettings = settings

        @JvmStatic
        fun getConfig(): AppSettings = settings

        @JvmStatic
        fun get(): AppSettings = settings

        @JvmStatic
        fun getSettings(): AppSettings = settings

        @JvmStatic
        fun getConfigSetting(): AppSettings = settings
    }
}
