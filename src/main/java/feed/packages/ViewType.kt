package feed.packages

import com.flipboard.data.models.ValidItem

// The package feed's view types and default item size, declared beside SectionFeedAdapter (which
// reads them) so that the package items can name them without the adapter.

/**
 * Describes the current layout / role of a packaging item
 */
enum class ViewType {
    DIVIDER,
    FEED_HEADER_MAGAZINE,
    FEED_HEADER_PACKAGE,
    FEED_HEADER_PACKAGE_CONDENSED,
    FEED_HEADER_PROFILE,
    FEED_HEADER_TOPIC,
    FEED_HEADER_COMMUNITY,
    FEED_HEADER_TODAY,
    FEED_ACTIONS,
    FRANCHISE_CAROUSEL,
    FRANCHISE_SINGLE,
    GROUP_HEADER,
    ITEM_HOME_CAROUSEL_COVER,
    ITEM_INTRO,
    ITEM_SECTION,
    ITEM_SECTION_STORYBOARD,
    ITEM_POST_SMALL,
    ITEM_POST_MEDIUM,
    ITEM_POST_LARGE,
    ITEM_POST_FULL_PAGE,
    ITEM_STATUS_SMALL,
    ITEM_STATUS_MEDIUM,
    ITEM_STATUS_SECTION,
    ITEM_STATUS_COMPOSE,
    ITEM_VIDEO_SMALL,
    ITEM_VIDEO_MEDIUM,
    ITEM_IMAGE,
    ITEM_IMAGE_FULL_PAGE,
    RECOMMENDED_MAGAZINES_CARD,
    RECOMMENDED_TOPICS_CARD,
    AD_MRAID,
    AD_MRAID_FULL_PAGE,
    AD_VAST,
    AD_CONSTRUCTED_NATIVE,
    AD_CONSTRUCTED_NATIVE_STORYBOARD,
    AD_CONSTRUCTED_NATIVE_DFP,
    AD_SHADOW,
    AD_NO_AD,
    SPONSOR_HEADER,
    HIDDEN_ITEM,
    SEE_MORE
}

/**
 * Default item size, used when an item does not specify one.
 */
val defaultSize = ValidItem.ItemSize.Large
