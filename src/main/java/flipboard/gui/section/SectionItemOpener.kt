/*
 * Decides how a tapped feed item opens, then launches it. openItem first tries a custom tab for
 * articles. Failing that, navigateToItem unwraps ad items, tracking their clicks and possibly
 * deep-linking out, and then picks one destination by the item's type: topic section, album,
 * navigable item, video player or detail screen. Detail-screen launches go through
 * startItemTransition, reached directly or by way of openItemActivity, which adds intent extras,
 * makes sure the section holds the item, and starts the activity for a result with either a
 * scale-up animation or a fade-in. The promoted flag is passed down this chain and is true when
 * the caller says so or when an ad was unwrapped.
 */
package flipboard.gui.section

import Qb.s_2
import ads.ActivityNavigator
import ads.VideoLauncher
import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import app.settings.ItemDisplayModeFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialHelper
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.BasicItem
import com.flipboard.data.models.CoverItem
import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.MediaItem
import items.NavigableItem
import items.OtherItem
import items.ProgressItem
import com.flipboard.data.models.TopicItem
import items.TrackableItem
import app.customtabs.CustomTabsLauncher
import tracking.ItemProgressTracker

object SectionItemOpener {
    /**
     * Open the given feed item, with various different behaviors depending on item type.
     */
    @JvmStatic
    fun openItem(
        item: ValidItem<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int? = null,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean = false,
        isNavFromItemPromoted: Boolean = false,
    ) {
        // Only an ArticleItem with custom tabs enabled can open in a custom tab. The &&
        // short-circuits, so openCustomTab isn't called otherwise, and a false return from it
        // falls through to in-app navigation. A null carousel position is passed as -1.
        val didLaunchVisualPlusExperience = item is ArticleItem &&
                ItemDisplayModeFragment.customTabsEnabled &&
                CustomTabsLauncher.openCustomTab(
                    activity, section, item, navFrom, positionInRoundUpCarousel ?: -1,
                    isNavFromItemPromoted
                )

        if (!didLaunchVisualPlusExperience) {
            // Route to appropriate deeper navigation.
            navigateToItem(
                item, section, positionInRoundUpCarousel, activity, wasPreselected, viewToAnimateFrom,
                navFrom, openSocialCard, isNavFromItemPromoted
            )
        }
    }

    private fun navigateToItem(
        item: ValidItem<FeedItem>,
        section: Section,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean,
        isNavFromItemPromoted: Boolean,
    ) {
        var displayItem: ValidItem<*> = item
        var navFrom = navFrom
        var flintAdtem: Ad? = null
        // Click tracking runs before any branch below, so it fires even when the wrapped item
        // later opens nothing, such as a CoverItem.
        if (item is OtherItem) {
            val otherItem = item
            val adObject = otherItem.ad
            if (adObject is Ad) {
                flintAdtem = adObject
                AdMetricsReporter.trackClicks(otherItem.clickTrackingUrls, adObject)
                // Deep-link ads open their clickUrl in an external ACTION_VIEW activity and stop
                // here, skipping all in-app navigation.
                if (adObject.deeplink_clicks) {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                otherItem.clickUrl
                            )
                        )
                    )
                    return
                }
                // continue with the item wrapped by the ad
                displayItem = otherItem.contentItem
            }
        }

        // Example: a plain article opened with isNavFromItemPromoted false gives false, while an
        // OtherItem wrapping an Ad gives true whatever the caller passed.
        val isPromoted = isNavFromItemPromoted || flintAdtem != null
        // Branches are chosen by displayItem, which is the ad's content item after unwrapping. A
        // cover item opens nothing.
        if (displayItem is CoverItem) {
            return
        } else if (displayItem is TopicItem) {
            // Only topic navigation renames the "layout" source. The other branches keep the
            // caller's navFrom, except the navigable branch, which always uses "layout_item".
            if (navFrom == "layout") {
                navFrom = "section_item"
            }
            SectionLinkNavigator.create(displayItem.sectionLink, flintAdtem, section)
                .open(activity, navFrom, section.sectionId, displayItem.id)
        } else if (displayItem is BasicItem) {
            SocialHelper.openAlbum(item.legacyItem, activity, "item-album")
        } else if (displayItem is NavigableItem) {
            SectionActions.navigateTo(
                SectionNavParams(
                    activity, section, "layout_item"
                ), NavTarget.Item(item.legacyItem, openItem = true)
            )
        } else if (FlipboardManager.instance.isSenecaLayout() && displayItem !is MediaItem) {
            val launchIntent = ActivityNavigator.createDetailIntentWithOptions(
                activity, item.id, section.sectionId, navFrom, openSocialCard
            )
            startItemTransition(
                launchIntent,
                item,
                flintAdtem,
                section,
                positionInRoundUpCarousel,
                activity,
                viewToAnimateFrom,
                isPromoted
            )
        } else if (displayItem is MediaItem) {
            // Pass the item's section link unless the section shows a video icon.
            val validSectionLink: ValidSectionLink? = displayItem.sectionLink
            var sectionId = validSectionLink?.remoteId
            // Example: with a section link remoteId of "abc" and videoIcon false, "abc" is passed
            // on; with videoIcon true, or with no link or no remoteId, null is passed instead.
            if (validSectionLink == null || sectionId == null || section.meta.videoIcon) {
                sectionId = null
            }
            VideoLauncher.startVideo(
                activity,
                section.sectionId,
                sectionId,
                item.legacyItem.idString,
                item.legacyItem,
                item.legacyItem.videoUrl,
                navFrom,
                true,
                false,
            )
        } else {
            // A ProgressItem has its progress reset to 0 before the detail screen opens.
            if (displayItem is ProgressItem) {
                ItemProgressTracker.setProgress(
                    section,
                    item.legacyItem,
                    0
                )
            }

            openItemActivity(
                activity,
                section,
                item,
                flintAdtem,
                positionInRoundUpCarousel,
                wasPreselected,
                viewToAnimateFrom,
                navFrom,
                openSocialCard,
                isPromoted
            )
        }
    }

    private fun openItemActivity(
        flipboardActivity: FlipboardActivity,
        section: Section,
        item: ValidItem<FeedItem>,
        flintAd: Ad?,
        positionInRoundUpCarousel: Int?,
        wasPreselected: Boolean,
        viewToAnimateFrom: View?,
        navFrom: String,
        openSocialCard: Boolean,
        isNavFromItemPromoted: Boolean,
    ) {
        val launchIntent = ActivityNavigator.createDetailIntentWithOptions(
            flipboardActivity, item.id, section.sectionId, navFrom,
            openSocialCard
        )
        // The two launch flags are added only for preselected items and only on this path.
        if (wasPreselected) {
            launchIntent.putExtra("launched_by_flipboard_activity", true)
            launchIntent.putExtra("opened_from_seneca", true)
        }
        startItemTransition(
            launchIntent,
            item,
            flintAd,
            section,
            positionInRoundUpCarousel,
            flipboardActivity,
            viewToAnimateFrom,
            isNavFromItemPromoted
        )
    }

    private fun startItemTransition(
        intent: Intent,
        item: ValidItem<FeedItem>,
        flintAdtem: Ad?,
        section: Section,
        positionInRoundUpCarousel: Int?,
        activity: FlipboardActivity,
        viewToAnimateFrom: View?,
        isNavFromItemPromoted: Boolean,
    ) {
        // The promoted extra is always written, while the carousel position is written only when
        // one was given.
        intent.putExtra(
            "extra_item_promoted",
            isNavFromItemPromoted
        )
        if (positionInRoundUpCarousel != null) {
            intent.putExtra(
                "position_in_round_up_item_carousel",
                positionInRoundUpCarousel.toInt()
            )
        }
        // include this item in the section if it isn't there yet
        if (section.findItem(item.id) == null) {
            // The item is looked up by id first, so opening the same item again doesn't add it a
            // second time.
            section.addSeenItems(s_2.e(item.legacyItem))
        }
        // The scale-up starts from the tapped view's full bounds and needs both the Seneca layout
        // and a view. Without either, the plain launch below is used.
        if (FlipboardManager.instance.isSenecaLayout() && viewToAnimateFrom != null) {
            val options: ActivityOptions = ActivityOptions.makeScaleUpAnimation(
                viewToAnimateFrom, 0, 0,
                viewToAnimateFrom.width, viewToAnimateFrom.height
            )
            ActivityNavigator.startFeedItemForResultWithBundle(
                activity, item.legacyItem, section, intent,
                20034, options.toBundle()
            )
        } else {
            ActivityNavigator.startFeedItemForResult(
                activity, item.legacyItem, section, intent, 20034
            )
            // The fade-in and the tracking metric happen only on this non-animated path. A
            // TrackableItem with no tracking or no URL still fades in but reports nothing.
            if (item is TrackableItem) {
                activity.overridePendingTransition(R.anim.fade_in, 0)
                val tracking = item.tracking
                if (tracking != null) {
                    val url = tracking.url
                    if (url != null) {
                        AdMetricsReporter.trackMetric(
                            url,
                            flintAdtem,
                            true,
                            false
                        )
                    }
                }
            }
        }
    }
}

/**
 * Opens the item of [args] from [context]'s screen as a tap in the feed does ([SectionItemOpener]),
 * in the section it was found in (or a section of that item alone). An item the app can't show
 * opens nothing.
 */
fun ItemActions.Companion.openItemAction(context: SectionNavParams, args: ItemOpenArgs) {
    when (args) {
        is ItemOpenArgs.Params -> {
            val validItem = args.item.toValidItem(false) ?: return
            // A null carousel position and a false wasPreselected are passed, so neither the
            // carousel extra nor the preselection flags reach the detail intent.
            SectionItemOpener.openItem(
                validItem, context.section ?: Section(args.item), null, context.flipboardActivity,
                false, args.view, context.navFrom, false, context.isNavFromItemPromoted
            )
        }
    }
}
